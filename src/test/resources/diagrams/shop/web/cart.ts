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

export const double = (n: number): number => n * 2;

export function settle(n: number): number {
  let left = 0;
  do {
    left = n - Number("10");
  } while (left > 0);
  return new Tax().apply(left);
}
