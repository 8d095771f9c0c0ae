import { Tax } from "./tax";

export class Cart {
  private tax: Tax = new Tax();

  checkout(amount: number): number {
    const taxed = this.tax.apply(amount);
    return this.round(taxed);
  }

  round(value: number): number {
    switch (value) {
      case 0:
        return 0;
      default:
        return value - (value % 1);
    }
  }
}
