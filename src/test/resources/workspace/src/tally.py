class Tally:
    def add(self, amount: int, note=""):
        return amount + 1
