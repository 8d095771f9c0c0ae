fn grow(n: i32) -> i32 {
    let mut xs = Vec::new();
    xs.push(n);
    let top = xs.pop().unwrap();
    xs.pop().unwrap_or(top * 2)
}
