// Package obvilia runs network measurement experiments from Java.
package obvilia

import (
	"bytes"
	"context"
	"crypto/sha256"
	"encoding/json"
	"errors"
	"fmt"
	"io"
	"net"
	"net/http"
	"net/url"
	"os"
	"path/filepath"
	"runtime"
	"strings"
	"sync"
	"sync/atomic"
	"time"

	"github.com/google/uuid"
)

// Logger receives log messages.
type Logger interface {
	Debug(s string)
	Info(s string)
	Warn(s string)
}

// ExperimentCallbacks receives an experiment's progress.
type ExperimentCallbacks interface {
	OnProgress(percentage float64, message string)
}

// AtomicInt64 is a counter safe for concurrent use.
type AtomicInt64 struct{ n atomic.Int64 }

// Add adds delta and returns the sum.
func (a *AtomicInt64) Add(delta int64) int64 { return a.n.Add(delta) }

// Load returns the count.
func (a *AtomicInt64) Load() int64 { return a.n.Load() }

// ActiveContexts counts the contexts neither cancelled nor expired.
var ActiveContexts = &AtomicInt64{}

// ActiveSessions counts the sessions not yet collected.
var ActiveSessions = &AtomicInt64{}

// SessionConfig configures a session; all but Logger and Verbose (debug messages) are required.
type SessionConfig struct {
	AssetsDir        string
	Logger           Logger
	ProbeServicesURL string
	SoftwareName     string
	SoftwareVersion  string
	StateDir         string
	TempDir          string
	Verbose          bool
}

// Session is a measurement session.
type Session struct {
	cfg      SessionConfig
	location *GeolocateResults
}

// NewSession creates a measurement session.
func NewSession(config *SessionConfig) (*Session, error) {
	c := *config
	for i, v := range []string{c.ProbeServicesURL, c.SoftwareName, c.SoftwareVersion, c.AssetsDir, c.StateDir, c.TempDir} {
		if v == "" {
			return nil, fmt.Errorf("session: %s is empty", strings.Fields("ProbeServicesURL SoftwareName SoftwareVersion AssetsDir StateDir TempDir")[i])
		}
		if i > 2 && os.MkdirAll(v, 0o755) != nil {
			return nil, fmt.Errorf("session: cannot create %s", v)
		}
	}
	s := &Session{cfg: c}
	ActiveSessions.Add(1)
	runtime.SetFinalizer(s, func(*Session) { ActiveSessions.Add(-1) })
	s.log("debug", "session: created")
	return s, nil
}

func (s *Session) log(level, msg string) {
	switch l := s.cfg.Logger; {
	case l == nil:
	case level == "info":
		l.Info(msg)
	case s.cfg.Verbose:
		l.Debug(msg)
	}
}

// NewUUID4 returns a random version-4 UUID.
func NewUUID4() string { return uuid.NewString() }

// Context bounds the session's calls.
type Context struct {
	ctx    context.Context
	cancel context.CancelFunc
	once   sync.Once
}

// Cancel cancels the context.
func (c *Context) Cancel() {
	c.cancel()
	c.once.Do(func() { ActiveContexts.Add(-1) })
}

func newContext(ctx context.Context, cancel context.CancelFunc) *Context {
	c := &Context{ctx: ctx, cancel: cancel}
	ActiveContexts.Add(1)
	context.AfterFunc(ctx, c.Cancel)
	return c
}

// NewContext returns a context that Cancel ends.
func (s *Session) NewContext() *Context { return newContext(context.WithCancel(context.Background())) }

// NewContextWithTimeout returns a context that also expires after timeout seconds.
func (s *Session) NewContextWithTimeout(timeout int64) *Context {
	return newContext(context.WithTimeout(context.Background(), time.Duration(timeout)*time.Second))
}

// call sends in, if any, as JSON; it decodes the reply into out, or copies it to a Writer.
func (s *Session) call(ctx *Context, method, path string, in, out any) error {
	var body io.Reader
	if in != nil {
		b, _ := json.Marshal(in)
		body = bytes.NewReader(b)
	}
	req, err := http.NewRequestWithContext(ctx.ctx, method, s.cfg.ProbeServicesURL+path, body)
	if err != nil {
		return err
	}
	resp, err := http.DefaultClient.Do(req)
	if err != nil {
		return err
	}
	defer resp.Body.Close()
	if resp.StatusCode != http.StatusOK {
		return fmt.Errorf("%s %s: %s", method, path, resp.Status)
	}
	if w, ok := out.(io.Writer); ok {
		_, err = io.Copy(w, resp.Body)
		return err
	}
	return json.NewDecoder(resp.Body).Decode(out)
}

// MaybeUpdateResources fetches the resources that AssetsDir lacks or holds outdated.
func (s *Session) MaybeUpdateResources(ctx *Context) error {
	var sums map[string]string
	err := s.call(ctx, "GET", "/resources", nil, &sums)
	for name, sum := range sums {
		dst, tmp := filepath.Join(s.cfg.AssetsDir, name), filepath.Join(s.cfg.TempDir, name)
		if b, err := os.ReadFile(dst); err == nil && sha(b) == sum {
			continue
		}
		var b bytes.Buffer
		if err = s.call(ctx, "GET", "/resources/"+name, nil, &b); err == nil {
			err = os.WriteFile(tmp, b.Bytes(), 0o644)
		}
		if err == nil && sha(b.Bytes()) != sum {
			err = fmt.Errorf("resources: %s: sha256 mismatch", name)
		}
		if err == nil {
			err = os.Rename(tmp, dst)
		}
		if err != nil {
			return err
		}
		s.log("info", "resources: updated "+name)
	}
	return err
}

func sha(b []byte) string { return fmt.Sprintf("%x", sha256.Sum256(b)) }

// GeolocateResults is where the probe is.
type GeolocateResults struct{ ASN, CountryCode, IP, NetworkName string }

// Geolocate looks up in AssetsDir/geoip.csv the IP that the probe services see.
func (s *Session) Geolocate(ctx *Context) (*GeolocateResults, error) {
	b, err := os.ReadFile(filepath.Join(s.cfg.AssetsDir, "geoip.csv"))
	if err != nil {
		return nil, fmt.Errorf("geolocate: no geoip.csv: update the resources first")
	}
	g := &GeolocateResults{ASN: "AS0", CountryCode: "ZZ"}
	if err := s.call(ctx, "GET", "/ip", nil, g); err != nil {
		return nil, err
	}
	for _, line := range strings.Split(string(b), "\n") {
		f := strings.Split(line, ",")
		if _, n, err := net.ParseCIDR(f[0]); err == nil && n.Contains(net.ParseIP(g.IP)) {
			g.ASN, g.CountryCode, g.NetworkName = f[1], f[2], f[3]
			break
		}
	}
	s.log("info", "geolocate: "+g.IP+" in "+g.CountryCode)
	s.location = g
	return g, nil
}

// CheckInConfig configures the check-in; Categories are comma-separated, "" for all.
type CheckInConfig struct{ Categories, Platform string }

// CheckInInfo holds the URLs to test.
type CheckInInfo struct{ URLs *URLListResult }

// CheckIn sends the software and the probe's location and returns the URLs to test.
func (s *Session) CheckIn(ctx *Context, config *CheckInConfig) (*CheckInInfo, error) {
	if config.Platform == "" {
		return nil, fmt.Errorf("checkin: Platform is empty")
	}
	if s.location == nil {
		if _, err := s.Geolocate(ctx); err != nil {
			return nil, err
		}
	}
	r := &URLListResult{}
	return &CheckInInfo{r}, s.call(ctx, "POST", "/checkin", map[string]string{"software_name": s.cfg.SoftwareName,
		"software_version": s.cfg.SoftwareVersion, "platform": config.Platform, "country_code": s.location.CountryCode,
		"asn": s.location.ASN, "categories": config.Categories}, &r.list)
}

// URLInfo is a test-list entry.
type URLInfo struct {
	Category    string
	CountryCode string `json:"country_code"`
	URL         string
}

// URLListConfig selects entries; Categories are comma-separated; "" and 0 select all.
type URLListConfig struct {
	Categories, CountryCode string
	Limit                   int64
}

// URLListResult is a list of test-list entries.
type URLListResult struct{ list struct{ URLs []*URLInfo } }

// At returns the entry at idx.
func (r *URLListResult) At(idx int64) *URLInfo { return r.list.URLs[idx] }

// Size returns the number of entries.
func (r *URLListResult) Size() int64 { return int64(len(r.list.URLs)) }

// FetchURLList fetches the test-list entries that config selects.
func (s *Session) FetchURLList(ctx *Context, config *URLListConfig) (*URLListResult, error) {
	q := url.Values{"country_code": {config.CountryCode}, "categories": {config.Categories}, "limit": {fmt.Sprint(config.Limit)}}
	r := &URLListResult{}
	return r, s.call(ctx, "GET", "/urls?"+q.Encode(), nil, &r.list)
}

// SubmitMeasurementResults is a submitted measurement and its ID.
type SubmitMeasurementResults struct{ Measurement, MeasurementID string }

// Submit submits a measurement, a JSON object.
func (s *Session) Submit(ctx *Context, measurement string) (*SubmitMeasurementResults, error) {
	var m map[string]any
	if json.Unmarshal([]byte(measurement), &m) != nil || m == nil {
		return nil, fmt.Errorf("submit: the measurement is not a JSON object")
	}
	var r struct {
		ID string `json:"measurement_id"`
	}
	if err := s.call(ctx, "POST", "/measurements", m, &r); err != nil {
		return nil, err
	}
	m["measurement_id"] = r.ID
	b, _ := json.Marshal(m)
	return &SubmitMeasurementResults{string(b), r.ID}, nil
}

// WebConnectivityConfig configures Web Connectivity; Callbacks may be nil.
type WebConnectivityConfig struct {
	Callbacks ExperimentCallbacks
	URL       string
}

// WebConnectivityResults holds the measurement as JSON.
type WebConnectivityResults struct{ Measurement string }

var errNotYet = errors.New("not implemented yet")

// WebConnectivity measures a URL; not implemented yet.
func (s *Session) WebConnectivity(ctx *Context, config *WebConnectivityConfig) (*WebConnectivityResults, error) {
	return nil, errNotYet
}

// Task runs an experiment; not implemented yet.
type Task struct{}

// StartTask starts a task; not implemented yet.
func StartTask(settings string) (*Task, error) { return nil, errNotYet }

// NextEvent returns the next event; not implemented yet.
func (t *Task) NextEvent() string { return "" }

// IsDone tells whether the task ended; not implemented yet.
func (t *Task) IsDone() bool { return true }

// Interrupt cancels the task; not implemented yet.
func (t *Task) Interrupt() {}
