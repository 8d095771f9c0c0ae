fn classify(n: i32, o: Option<i32>) -> String {
    let extra = if let Some(v) = o { v } else { 0 };
    let kind = match n + extra {
        0 => "zero",
        1 | 2 => "few",
        3..=9 => "some",
        x if x > 100 => "huge",
        _ => "many",
    };
    let p = Point { x: n, y: extra };
    let seen = Vec::<i32>::new();
    match p {
        Point { x: 0, .. } => format!("origin"),
        _ => format!("{}-{}", kind, p.x + seen.len() as i32),
    }
}

fn second(xs: Vec<i32>) -> i32 {
    xs[1]
}
