// Classes and functions to run network measurement experiments from Java.
package obvilia

import (
	"bytes"
	"context"
	"crypto/sha256"
	"encoding/json"
	"fmt"
	"io"
	"net"
	"net/http"
	"net/url"
	"os"
	"runtime"
	"strings"
	"sync/atomic"
	"time"

	"github.com/google/uuid"

	"obvilia/src/main/go/measure"
)

// Receives the log messages.
type Logger interface {
	Debug(s string)
	Info(s string)
	Warn(s string)
}

// Receives an experiment's progress.
type ExperimentCallbacks interface {
	OnProgress(percentage float64, message string)
}

// A counter safe for concurrent use.
type AtomicInt64 struct{ n atomic.Int64 }

// Adds delta and returns the new count.
func (a *AtomicInt64) Add(delta int64) int64 { return a.n.Add(delta) }

// Returns the count.
func (a *AtomicInt64) Load() int64 { return a.n.Load() }

// Sets the AtomicInt64 used to record how many contexts are active.
var ActiveContexts = &AtomicInt64{}

// Sets the AtomicInt64 used to record how many sessions are active.
var ActiveSessions = &AtomicInt64{}

// Represents the session config.
type SessionConfig struct {
	AssetsDir, ProbeServicesURL, SoftwareName, SoftwareVersion, StateDir, TempDir string

	Logger  Logger
	Verbose bool
}

// Describes the current session.
type Session struct{ config SessionConfig }

// Creates a new measurement session.
func NewSession(config *SessionConfig) (*Session, error) {
	s := &Session{*config}
	ActiveSessions.Add(1)
	runtime.SetFinalizer(s, func(*Session) { ActiveSessions.Add(-1) })
	if config.Logger != nil && config.Verbose {
		config.Logger.Debug("session: created")
	}
	return s, nil
}

// Creates a new UUID4 and returns it as a string.
func NewUUID4() string { return uuid.NewString() }

// Bounds the calls made under it.
type Context struct {
	ctx    context.Context
	cancel context.CancelFunc
}

// Cancels the context.
func (c *Context) Cancel() { c.cancel() }

func newContext(ctx context.Context, cancel context.CancelFunc) *Context {
	ActiveContexts.Add(1)
	context.AfterFunc(ctx, func() { ActiveContexts.Add(-1) })
	return &Context{ctx, cancel}
}

// Returns a new context
func (s *Session) NewContext() *Context { return newContext(context.WithCancel(context.Background())) }

// Returns a new context that also expires after timeout seconds.
func (s *Session) NewContextWithTimeout(timeout int64) *Context {
	return newContext(context.WithTimeout(context.Background(), time.Duration(timeout)*time.Second))
}

// call GETs path, or POSTs in, and decodes the answer into out or copies it to a Writer.
func (s *Session) call(ctx *Context, path string, in, out any) error {
	method, body := "GET", io.Reader(nil)
	if in != nil {
		b, _ := json.Marshal(in)
		method, body = "POST", bytes.NewReader(b)
	}
	req, err := http.NewRequestWithContext(ctx.ctx, method, s.config.ProbeServicesURL+path, body)
	var resp *http.Response
	if err == nil {
		resp, err = http.DefaultClient.Do(req)
	}
	if err != nil {
		return err
	}
	defer resp.Body.Close()
	if resp.StatusCode != http.StatusOK {
		return fmt.Errorf("%s: %s", path, resp.Status)
	}
	if w, ok := out.(io.Writer); ok {
		_, err = io.Copy(w, resp.Body)
		return err
	}
	return json.NewDecoder(resp.Body).Decode(out)
}

// Fetches a new list of resources only if those in use are outdated.
func (s *Session) MaybeUpdateResources(ctx *Context) error {
	var sums map[string]string
	err := s.call(ctx, "/resources", nil, &sums)
	for name, sum := range sums {
		path := s.config.AssetsDir + "/" + name
		if b, err := os.ReadFile(path); err == nil && fmt.Sprintf("%x", sha256.Sum256(b)) == sum {
			continue
		}
		var b bytes.Buffer
		if err = s.call(ctx, "/resources/"+name, nil, &b); err == nil {
			err = os.WriteFile(path, b.Bytes(), 0o644)
		}
		if err != nil {
			return err
		}
		if s.config.Logger != nil {
			s.config.Logger.Info("resources: updated " + name)
		}
	}
	return err
}

// Where the probe is.
type GeolocateResults struct{ ASN, CountryCode, IP, NetworkName string }

// Discovers where the user is located.
func (s *Session) Geolocate(ctx *Context) (*GeolocateResults, error) {
	b, err := os.ReadFile(s.config.AssetsDir + "/geoip.csv")
	g := &GeolocateResults{ASN: "AS0", CountryCode: "ZZ"}
	if err == nil {
		err = s.call(ctx, "/ip", nil, g)
	}
	if err != nil {
		return nil, err
	}
	for _, line := range strings.Split(string(b), "\n") {
		f := strings.Split(line, ",")
		if _, network, err := net.ParseCIDR(f[0]); err == nil && network.Contains(net.ParseIP(g.IP)) {
			g.ASN, g.CountryCode, g.NetworkName = f[1], f[2], f[3]
			break
		}
	}
	return g, nil
}

// Settings of the check-in.
type CheckInConfig struct{ Platform string }

// What the check-in returns.
type CheckInInfo struct{ URLs *URLListResult }

// Performs the check-in.
func (s *Session) CheckIn(ctx *Context, config *CheckInConfig) (*CheckInInfo, error) {
	g, err := s.Geolocate(ctx)
	if err != nil {
		return nil, err
	}
	r, err := s.urls(ctx, "/checkin", map[string]string{"software_name": s.config.SoftwareName, "software_version": s.config.SoftwareVersion,
		"platform": config.Platform, "country_code": g.CountryCode, "asn": g.ASN})
	return &CheckInInfo{r}, err
}

// A URL to test.
type URLInfo struct {
	Category    string
	CountryCode string `json:"country_code"`
	URL         string
}

// Selects the URLs to test; "" and 0 select all.
type URLListConfig struct {
	CountryCode string
	Limit       int64
}

// A list of URLs to test.
type URLListResult struct{ list struct{ URLs []*URLInfo } }

// Returns the entry at idx.
func (r *URLListResult) At(idx int64) *URLInfo { return r.list.URLs[idx] }

// Returns the number of entries.
func (r *URLListResult) Size() int64 { return int64(len(r.list.URLs)) }

func (s *Session) urls(ctx *Context, path string, in any) (*URLListResult, error) {
	r := &URLListResult{}
	return r, s.call(ctx, path, in, &r.list)
}

// Fetches the list of URLs to test
func (s *Session) FetchURLList(ctx *Context, config *URLListConfig) (*URLListResult, error) {
	return s.urls(ctx, "/urls?"+url.Values{"country_code": {config.CountryCode}, "limit": {fmt.Sprint(config.Limit)}}.Encode(), nil)
}

// A submitted measurement and its ID.
type SubmitMeasurementResults struct {
	Measurement   string
	MeasurementID string `json:"measurement_id"`
}

// Submits measurement to the backends
func (s *Session) Submit(ctx *Context, measurement string) (*SubmitMeasurementResults, error) {
	var m map[string]any
	if json.Unmarshal([]byte(measurement), &m) != nil || m == nil {
		return nil, fmt.Errorf("submit: the measurement is not a JSON object")
	}
	r := &SubmitMeasurementResults{}
	if err := s.call(ctx, "/measurements", m, r); err != nil {
		return nil, err
	}
	m["measurement_id"] = r.MeasurementID
	b, _ := json.Marshal(m)
	r.Measurement = string(b)
	return r, nil
}

// Settings of Web Connectivity; Callbacks may be nil.
type WebConnectivityConfig struct {
	Callbacks ExperimentCallbacks
	URL       string
}

// The measurement of Web Connectivity, as JSON.
type WebConnectivityResults struct{ Measurement string }

// Runs a Web Connectivity experiment
func (s *Session) WebConnectivity(ctx *Context, config *WebConnectivityConfig) (*WebConnectivityResults, error) {
	probe, control := measure.Fetch(ctx.ctx, config.URL), &measure.Result{}
	if config.Callbacks != nil {
		config.Callbacks.OnProgress(0.5, "probe done")
	}
	if err := s.call(ctx, "/control", map[string]string{"url": config.URL}, control); err != nil {
		return nil, err
	}
	var blocking any = false
	if probe.Failure != "" && control.Failure == "" {
		blocking = "http"
	} else if probe.Failure == "" && control.Failure == "" && (probe.Status != control.Status ||
		10*min(probe.BodyLength, control.BodyLength) < 7*max(probe.BodyLength, control.BodyLength)) {
		blocking = "content"
	}
	if config.Callbacks != nil {
		config.Callbacks.OnProgress(1, "done")
	}
	b, _ := json.Marshal(map[string]any{"id": NewUUID4(), "url": config.URL, "probe": probe, "control": control,
		"blocking": blocking, "accessible": probe.Failure == "" && blocking == false})
	return &WebConnectivityResults{string(b)}, nil
}

// Runs Web Connectivity on URLs and hands on the measurements.
type Task struct {
	events chan string
	done   bool
}

// Starts a task
func StartTask(settings string) (*Task, error) {
	var config struct {
		SessionConfig
		URLs []string
	}
	if err := json.Unmarshal([]byte(settings), &config); err != nil {
		return nil, err
	}
	t := &Task{events: make(chan string)}
	go func() {
		s, _ := NewSession(&config.SessionConfig)
		ctx := s.NewContext()
		for _, target := range config.URLs {
			r, err := s.WebConnectivity(ctx, &WebConnectivityConfig{URL: target})
			if err != nil {
				b, _ := json.Marshal(map[string]string{"url": target, "failure": err.Error()})
				r = &WebConnectivityResults{string(b)}
			}
			t.events <- r.Measurement
		}
		ctx.Cancel()
		close(t.events)
	}()
	return t, nil
}

// Waits for the next event; "" when there are no more.
func (t *Task) NextEvent() string {
	event, ok := <-t.events
	t.done = !ok
	return event
}

// Tells whether the events ended.
func (t *Task) IsDone() bool { return t.done }
