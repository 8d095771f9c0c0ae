package lib

import (
	"fmt"
	"strconv"
)

func Parse(s string) string {
	n, err := strconv.Atoi(s)
	if err != nil {
		return err.Error()
	}
	return fmt.Sprintf("%d!", n*2)
}
