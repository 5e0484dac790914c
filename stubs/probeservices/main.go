// Stands in for the probe services backend, which cannot be had here. Run from the repository's root, it
// serves resources/ and urls.csv, counts measurements, measures for /control and prints its URL.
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
	"strconv"
	"strings"
	"sync/atomic"

	"obvilia/src/main/go/measure"
)

const dir = "stubs/probeservices/"

// The entries of cc and XX, at most limit; "" and 0 select all.
func list(cc string, limit int) map[string]any {
	b, _ := os.ReadFile(dir + "urls.csv")
	urls := []map[string]string{}
	for _, line := range strings.Fields(string(b)) {
		f := strings.Split(line, ",")
		if (cc == "" || f[2] == cc || f[2] == "XX") && (limit == 0 || len(urls) < limit) {
			urls = append(urls, map[string]string{"url": f[0], "category": f[1], "country_code": f[2]})
		}
	}
	return map[string]any{"urls": urls}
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
	var measurements atomic.Int64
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
		reply(w, list(in["country_code"], 0))
	})
	http.HandleFunc("GET /urls", func(w http.ResponseWriter, r *http.Request) {
		limit, _ := strconv.Atoi(r.URL.Query().Get("limit"))
		reply(w, list(r.URL.Query().Get("country_code"), limit))
	})
	http.HandleFunc("POST /measurements", func(w http.ResponseWriter, r *http.Request) {
		var m map[string]any
		if json.NewDecoder(r.Body).Decode(&m); m["id"] == nil {
			http.Error(w, "no id", http.StatusBadRequest)
			return
		}
		reply(w, map[string]string{"measurement_id": fmt.Sprint(measurements.Add(1))})
	})
	http.HandleFunc("POST /control", func(w http.ResponseWriter, r *http.Request) {
		var in struct{ URL string }
		json.NewDecoder(r.Body).Decode(&in)
		reply(w, measure.Fetch(r.Context(), in.URL))
	})
	log.Fatal(http.Serve(ln, nil))
}
