fn grow(n: i32) -> i32 {
    let mut xs = Vec::new();
    xs.push(n);
    let mut copy = xs.clone();
    copy.push(1);
    let top = xs.pop().unwrap();
    xs.pop().unwrap_or(top * 2)
}
