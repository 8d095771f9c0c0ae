def grow(xs):
    xs.append(len(xs))
    last = xs.pop()
    return xs.pop() + last
