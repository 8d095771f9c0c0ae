fn parse_all(items: Vec<i32>, limit: i32) -> Result<i32, String> {
    let mut sum = 0;
    for x in items {
        if x > limit {
            break;
        }
        sum += check(x)?;
    }
    let kind = match sum {
        0 => "none",
        1..=9 => "small",
        _ => "big",
    };
    Ok(sum + kind.len() as i32)
}

fn check(x: i32) -> Result<i32, String> {
    if x < 0 {
        return Err(String::from("negative"));
    }
    Ok(x * 2)
}
