export class Formatter {
  label(name: string): string {
    return name.toUpperCase();
  }
}

export function greet(name: string): string {
  const text = new Formatter().label(name);
  return text;
}
