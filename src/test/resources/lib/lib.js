function grow(xs) {
  const n = xs.push(3, 4);
  return xs.filter(x => x > 2).length + n;
}

function show(o) {
  return JSON.stringify([o.n]);
}
