function shape(o: any, xs: number[]): string {
    const k = "b";
    const copy = { ...o, [k]: 2, a: o.a as number, m() { return 1; } };
    const keys: string[] = [];
    for (const key in copy) { keys.push(key); }
    let sum = 0;
    for (const x of xs) { sum += x!; }
    for (const i in xs) { sum += xs[i]; /* the items of xs */ }
    const { b, a: first } = copy;
    return keys.join(",") + " " + sum + " " + typeof sum + " " + (<number>b) + first;
}

function counted(n: number): number {
    let i = n;
    const old = i++;
    return old * 10 + ++i;
}
