export class Tax {
  apply(amount: number): number {
    const rate = this.rate(amount);
    return amount * rate;
  }

  rate(amount: number): number {
    return amount > 100 ? 1.2 : 1.1;
  }
}
