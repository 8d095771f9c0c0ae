def summary(values, scale):
    total = 0
    for v in values:
        if v < 0:
            continue
        total += v
    last = values[-1]
    return describe(total // scale, len(values)) + last


def describe(x, n):
    if x > n:
        return x * 2
    return x


def label(items):
    if items:
        return "some"
    return "none"


def ratio(a, b):
    return a / b


class Meter:
    def read(self, x):
        return self.scale(x) + 1

    def scale(self, x):
        return x * 10
