// Fetches URLs for the probe and the control.
package measure

import (
	"context"
	"io"
	"net/http"
)

// How a fetch went.
type Result struct {
	Failure    string `json:"failure"`
	Status     int    `json:"status"`
	BodyLength int    `json:"body_length"`
}

// GETs url, following redirects, and reads its body.
func Fetch(ctx context.Context, url string) *Result {
	r := &Result{}
	req, err := http.NewRequestWithContext(ctx, "GET", url, nil)
	if err == nil {
		var resp *http.Response
		if resp, err = http.DefaultClient.Do(req); err == nil {
			defer resp.Body.Close()
			var n int64
			n, err = io.Copy(io.Discard, resp.Body)
			r.Status, r.BodyLength = resp.StatusCode, int(n)
		}
	}
	if err != nil {
		r.Failure = err.Error()
	}
	return r
}
