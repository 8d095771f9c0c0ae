package shop

func Grade(n int) string {
	switch {
	case n > 90:
		return "A"
	default:
		return "B"
	}
}
