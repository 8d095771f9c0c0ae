function checkout(items: Item[], coupon: string): number {
  let total = 0;
  for (const item of items) {
    if (!item.price) continue;
    total += item.price * item.qty;
  }
  const rounded = Math.round(total);
  return applyCoupon(rounded, coupon);
}

function applyCoupon(amount: number, coupon: string): number {
  return coupon ? amount - 5 : amount;
}
