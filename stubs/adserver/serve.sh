#!/usr/bin/env bash
# Stand-in for the two ad servers that com.rallato.mediation.Util calls: the settings server
# (config/settings.php) and the offer wall (offerWallApi.aspx, whatever its query), both static
# JSON, plus the image the offer wall's apps point at. Serves them on 127.0.0.1, port $1 (8000).
cd "$(dirname "$0")" && exec python3 -m http.server --bind 127.0.0.1 "${1:-8000}"
