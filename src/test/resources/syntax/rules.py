def grade(scores, table):
    total = 0
    for name, value in table.items():
        total += value
    for s in scores:
        if 0 <= s < 10:
            total += s // 2
    label = "high" if total > 5 else "low"
    return label * 2 + str(total)


def shown(x, fmt):
    if fmt:
        return f"{x:>4}"
    return f"{[x.y]}"
