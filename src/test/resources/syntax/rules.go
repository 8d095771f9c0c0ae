package rules

func Tally(xs []int, mode int) (int, string) {
	var total int
	var name string
	m := map[string]int{"a": 1, "b": 2}
	p := Point{X: 3, Y: 4}
	for _, x := range xs {
		total += x
	}
	switch mode {
	case 1, 2:
		name = "low"
		break
	default:
		name = "other"
	}
	for total < 20 {
		total += m["b"] + p.X
	}
	return total, name
}
