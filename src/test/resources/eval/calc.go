package calc

import "strings"

func Score(words []string, bonus int) int {
	total, count := 0, 0
	for _, w := range words {
		if w == "" {
			continue
		}
		total += weight(strings.ToUpper(w))
		count++
	}
	switch count {
	case 0:
		return 0
	case 1, 2:
		total, bonus = bonus, total
	default:
		total += bonus
	}
	return total + bonus
}

func weight(w string) int {
	return len(w)
}

type Meter struct{ Base int }

func (m *Meter) Read(x int) (int, int) {
	return m.scale(x), m.Base
}

func (m *Meter) scale(x int) int {
	return x * 10
}
