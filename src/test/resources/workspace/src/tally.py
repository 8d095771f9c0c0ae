class Tally:
    def add(self, amount: int, note=""):
        return total(amount) + 1
