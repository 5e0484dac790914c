// Command probeservices stands in for the probe services backend, which cannot be had here.
// Run from the repository's root, it serves resources/ and the test list urls.csv, keeps
// measurements in memory and prints its URL first.
package main

import (
	"crypto/sha256"
	"encoding/json"
	"flag"
	"fmt"
	"log"
	"net"
	"net/http"
	"os"
	"slices"
	"strconv"
	"strings"
	"sync"
)

const dir = "stubs/probeservices/"

// list gives the entries of country cc and of XX in categories, at most limit; "" and 0 select all.
func list(cc, categories string, limit int) map[string]any {
	b, _ := os.ReadFile(dir + "urls.csv")
	out := []map[string]string{}
	for _, line := range strings.Fields(string(b)) {
		f := strings.Split(line, ",")
		if (cc == "" || f[2] == cc || f[2] == "XX") && (limit <= 0 || len(out) < limit) &&
			(categories == "" || slices.Contains(strings.Split(categories, ","), f[1])) {
			out = append(out, map[string]string{"url": f[0], "category": f[1], "country_code": f[2]})
		}
	}
	return map[string]any{"urls": out}
}

func reply(w http.ResponseWriter, v any) { json.NewEncoder(w).Encode(v) }

func main() {
	addr := flag.String("addr", "127.0.0.1:0", "address to listen on")
	flag.Parse()
	ln, err := net.Listen("tcp", *addr)
	if err != nil {
		log.Fatal(err)
	}
	fmt.Printf("http://%s\n", ln.Addr())
	var mu sync.Mutex
	var measurements []map[string]any
	http.HandleFunc("GET /resources", func(w http.ResponseWriter, r *http.Request) {
		files, _ := os.ReadDir(dir + "resources")
		sums := map[string]string{}
		for _, f := range files {
			b, _ := os.ReadFile(dir + "resources/" + f.Name())
			sums[f.Name()] = fmt.Sprintf("%x", sha256.Sum256(b))
		}
		reply(w, sums)
	})
	http.Handle("GET /resources/", http.StripPrefix("/resources/", http.FileServer(http.Dir(dir+"resources"))))
	http.HandleFunc("GET /ip", func(w http.ResponseWriter, r *http.Request) {
		ip, _, _ := net.SplitHostPort(r.RemoteAddr)
		reply(w, map[string]string{"ip": ip})
	})
	http.HandleFunc("POST /checkin", func(w http.ResponseWriter, r *http.Request) {
		var in map[string]string
		json.NewDecoder(r.Body).Decode(&in)
		reply(w, list(in["country_code"], in["categories"], 0))
	})
	http.HandleFunc("GET /urls", func(w http.ResponseWriter, r *http.Request) {
		q := r.URL.Query()
		limit, _ := strconv.Atoi(q.Get("limit"))
		reply(w, list(q.Get("country_code"), q.Get("categories"), limit))
	})
	http.HandleFunc("POST /measurements", func(w http.ResponseWriter, r *http.Request) {
		var m map[string]any
		if json.NewDecoder(r.Body).Decode(&m); m["id"] == nil {
			http.Error(w, "the measurement has no id", http.StatusBadRequest)
			return
		}
		mu.Lock()
		defer mu.Unlock()
		measurements = append(measurements, m)
		reply(w, map[string]string{"measurement_id": strconv.Itoa(len(measurements))})
	})
	log.Fatal(http.Serve(ln, nil))
}
