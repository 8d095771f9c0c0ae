#!/usr/bin/env python3
"""Stand-in for the AI provider: a small OpenAI-compatible /v1/chat/completions server on 127.0.0.1.

Usage: python3 stubs/model-server.py PORT, then WALKTHROUGH_MODEL_URL=http://127.0.0.1:PORT/v1.
It is no model: it builds each answer from the request it gets.
- A walk (the request offers write_overview): first one read_code of the walked function, then, in one
  reply, write_overview, explain_lines for exactly the brief's "Lines to explain" (titles taken from
  those source lines) and finish_walk.
- The "inputs" schema: one literal for every listed input path, from its type and the brief's language.
- The "sequence" schema: the diagram of the static calls the brief lists.
Python 3 standard library only.
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def text_of(message):
    content = message.get("content")
    if isinstance(content, list):
        return "".join(part.get("text", "") for part in content if isinstance(part, dict))
    return content or ""


def first_user(messages):
    return next((text_of(m) for m in messages if m.get("role") == "user"), "")


# ---- a walk -----------------------------------------------------------------------------------

def parse_brief(brief):
    head = re.search(r"^Function: (.*?) · (.*?) · (.*?) · symbol_id=(\S+)", brief, re.M)
    source, in_source = {}, False
    for line in brief.splitlines():
        if line == "Source:":
            in_source = True
            continue
        if in_source:
            numbered = re.match(r"^\s*(\d+) \| ?(.*)$", line)
            if numbered:
                source[int(numbered.group(1))] = numbered.group(2)
            elif line.strip() == "" and source:
                in_source = False
    wanted = re.search(r"^Lines to explain: (.*?)\.?$", brief, re.M)
    lines = [int(n) for n in re.findall(r"\d+", wanted.group(1))] if wanted else []
    ends = re.search(r"^It ends: (.*)$", brief, re.M)
    return {
        "function": head.group(1) if head else "the function",
        "file": head.group(2) if head else "",
        "symbol_id": head.group(4) if head else "",
        "source": source,
        "lines": lines,
        "ends": ends.group(1).strip() if ends else "",
    }


def words(text, limit):
    return " ".join(text.split()[:limit])


def condition_of(text):
    """The parenthesized condition at the start of [text], or the text up to its block."""
    if text.startswith("("):
        depth = 0
        for i, ch in enumerate(text):
            depth += {"(": 1, ")": -1}.get(ch, 0)
            if depth == 0:
                return text[1:i]
    return re.split(r"\s*[{:]\s*$", text)[0]


def title_for(code):
    code = code.strip().rstrip("{;:").strip()
    if not code:
        return "Continues the function"
    m = re.match(r"^(?:\}\s*)?(?:else\s+)?(if|elif|when|switch|match|while|for|foreach|loop)\b\s*(.*)$", code)
    if m:
        verb = {"while": "Loops while", "for": "Loops over", "foreach": "Loops over", "loop": "Loops"}.get(m.group(1), "Checks")
        return words(f"{verb} {condition_of(m.group(2).strip())}", 10)
    m = re.match(r"^(return|throw|raise|yield)\b\s*(.*)$", code)
    if m:
        verb = {"return": "Returns", "yield": "Yields"}.get(m.group(1), "Fails with")
        return words(f"{verb} {m.group(2)}".strip(), 10)
    m = re.match(r"^(?:val|var|let|const|final|mut|\w+(?:<[^>]*>)?\s+)*\s*([\w.\[\]]+)\s*(?::=|[-+*/]?=)(?!=)\s*(.*)$", code)
    if m:
        return words(f"Sets {m.group(1)} from {m.group(2)}", 10)
    return words(f"Runs {code}", 10)


def walk_reply(request):
    messages = request.get("messages", [])
    brief = parse_brief(first_user(messages))
    called = [c["function"]["name"] for m in messages if m.get("role") == "assistant" for c in (m.get("tool_calls") or [])]
    if "read_code" not in called:
        return tool_calls([("read_code", {"symbol_id": brief["symbol_id"]})])
    if "finish_walk" in called:
        return text_reply("The walk is explained.")
    lines = brief["lines"]
    calls = []
    if "write_overview" not in called:
        first = lines[0] if lines else (min(brief["source"]) if brief["source"] else 1)
        calls.append(("write_overview", {
            "summary": f"{brief['function']} in {brief['file']}, explained along this walk.",
            "overview": f"The walk goes through {len(lines)} lines of {brief['function']}, "
                        f"from line {first} to line {lines[-1] if lines else first}.",
            "phases": [{"title": words(title_for(brief["source"].get(first, "")), 5), "summary": "Where the walk starts.", "first_line": first}],
        }))
    if lines:
        calls.append(("explain_lines", {"lines": [
            {"line": n, "title": title_for(brief["source"].get(n, "")),
             "detail": f"Line {n} reads `{brief['source'].get(n, '').strip()[:200]}`."}
            for n in lines]}))
    ending = f"The caller gets: {brief['ends']}." if brief["ends"] else ""
    calls.append(("finish_walk", {"result": ending}))
    return tool_calls(calls)


# ---- suggested inputs -------------------------------------------------------------------------

def literal(type_name, language, name):
    t = (type_name or "").strip().rstrip("?").strip()
    wrapped = re.match(r"^(?:Optional|Option)\s*[<\[](.*)[>\]]$", t)
    if wrapped and language == "rust":
        return f"Some({literal(wrapped.group(1), language, name)})"
    t = (wrapped.group(1) if wrapped else t).lstrip("*&").replace("mut ", "").strip()
    low = t.lower()
    item = re.match(r"^(?:List|MutableList|ArrayList|Set|Collection|Iterable|Vec|list|set|Array)\s*[<\[](.*)[>\]]$|^\[\](.*)$|^(.*)\[\]$", t)
    if item:
        inner = next(g for g in item.groups() if g is not None)
        one, two = literal(inner, language, name), literal(inner, language, name + "2")
        if language == "java" and t.endswith("[]"):
            return f"{{{one}, {two}}}"
        return {
            "kotlin": f"listOf({one}, {two})", "java": f"List.of({one}, {two})",
            "go": f"[]{inner}{{{one}, {two}}}", "rust": f"vec![{one}, {two}]",
        }.get(language, f"[{one}, {two}]")
    pair = re.match(r"^(?:Map|MutableMap|HashMap|dict|Dict|Record)\s*[<\[]\s*([^,]+),\s*(.*)[>\]]$|^map\[(.*?)\](.*)$", t)
    if pair:
        k, v = [g for g in pair.groups() if g is not None]
        key, value = literal(k, language, name + "-key"), literal(v, language, name)
        return {
            "kotlin": f"mapOf({key} to {value})", "java": f"Map.of({key}, {value})", "go": f"map[{k}]{v}{{{key}: {value}}}",
            "rust": f"HashMap::from([({key}, {value})])", "python": f"{{{key}: {value}}}",
        }.get(language, f"{{[{key}]: {value}}}")
    if low in ("int", "long", "short", "byte", "integer", "number", "bigint", "i8", "i16", "i32", "i64", "isize",
               "u8", "u16", "u32", "u64", "usize", "int32", "int64", "uint", "uint32", "uint64"):
        return "3" if name.endswith("2") else "2"
    if low in ("double", "float", "float32", "float64", "f32", "f64", "decimal", "bigdecimal"):
        return "2.5"
    if low in ("boolean", "bool"):
        return "True" if language == "python" else "true"
    if low in ("char", "rune"):
        return "'a'"
    text = re.sub(r"\W", "-", name.split(".")[-1]) + "-1"
    if language == "rust" and low == "string":
        return f'String::from("{text}")'
    return f'"{text}"'


def inputs_reply(request):
    brief = first_user(request.get("messages", []))
    language = (re.search(r"^Language: (\S*)", brief, re.M) or [None, ""])[1]
    values, listing = [], False
    for line in brief.splitlines():
        if line.startswith("Input paths"):
            listing = True
            continue
        if listing:
            if not line.startswith("  "):
                break
            path, _, type_name = line.strip().partition(": ")
            values.append({"name": path, "value": literal(type_name, language, path)})
    return text_reply(json.dumps({"values": values}))


# ---- a drawn flow -----------------------------------------------------------------------------

def sequence_reply(request):
    brief = first_user(request.get("messages", []))
    lanes, messages, frames, entry = {}, [], {}, None
    head = re.search(r"^Entry point: (\S+)", brief, re.M)
    call = re.compile(r"^( *)(.+?) -> (.+?)( \(outside: (.*?)\))?: (.*?)  @ (.+):(\d+)(?:  in (.*))?$")
    for line in brief.splitlines():
        if line.startswith("Calls on values"):
            break
        m = call.match(line)
        if not m:
            continue
        source, target, outside, label, file, at, around = m.group(2, 3, 5, 6, 7, 8, 9)
        entry = entry or source
        for lane, kind in ((source, "entry" if source == entry else "code"), (target, "external" if m.group(4) else "code")):
            lanes.setdefault(lane, {"id": re.sub(r"\W+", "_", lane), "label": lane if not outside or lane != target else f"{lane} · {outside}", "kind": kind})
        ids = []
        for part in re.split(r" > (?=\w+ \[)", around or ""):
            fm = re.match(r"^(\w+) \[(.*)\]$", part.strip())
            if fm:
                kind = fm.group(1) if fm.group(1) in ("alt", "opt", "loop", "par") else "alt"
                frame = frames.setdefault((kind, fm.group(2)), {"id": f"f{len(frames)}", "kind": kind, "label": fm.group(2)})
                ids.append(frame["id"])
        messages.append({"from": lanes[source]["id"], "to": lanes[target]["id"], "kind": "self" if source == target else "call",
                         "label": label, "file": file, "line": int(at), "frames": ids})
    notes = [f"Drawn from the static calls of {head.group(1)}."] if head else []
    return text_reply(json.dumps({"lanes": list(lanes.values()), "messages": messages, "frames": list(frames.values()), "notes": notes}))


# ---- the protocol -----------------------------------------------------------------------------

def text_reply(content):
    return {"role": "assistant", "content": content}, "stop"


def tool_calls(calls):
    stamp = int(time.time() * 1000)
    return {"role": "assistant", "content": None, "tool_calls": [
        {"id": f"call_{stamp}_{i}", "type": "function", "function": {"name": name, "arguments": json.dumps(args)}}
        for i, (name, args) in enumerate(calls)]}, "tool_calls"


def answer(request):
    tools = {t.get("function", {}).get("name") for t in request.get("tools") or []}
    schema = ((request.get("response_format") or {}).get("json_schema") or {}).get("name")
    brief = first_user(request.get("messages", []))
    if "write_overview" in tools:
        return walk_reply(request)
    if schema == "inputs" or (schema is None and "Input paths" in brief):
        return inputs_reply(request)
    if schema == "sequence" or (schema is None and brief.startswith("Entry point:")):
        return sequence_reply(request)
    return text_reply("{}")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.send_error(404)
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        message, reason = answer(request)
        prompt = sum(len(text_of(m)) for m in request.get("messages", [])) // 4
        completion = len(json.dumps(message)) // 4
        body = json.dumps({
            "id": f"chatcmpl-{int(time.time() * 1000)}", "object": "chat.completion", "created": int(time.time()),
            "model": request.get("model", ""),
            "choices": [{"index": 0, "message": message, "finish_reason": reason}],
            "usage": {"prompt_tokens": prompt, "completion_tokens": completion, "total_tokens": prompt + completion},
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("model-server: " + fmt % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
