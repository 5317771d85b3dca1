# The settings that the app's native library and the backend stand-in read, for one run:
# a fresh storage key each time, and the backend URLs on this machine. Source it: . stubs/env.sh
export NETPULSE_BACKEND_PORT=${NETPULSE_BACKEND_PORT:-8765}
export NETPULSE_SERVERS_LIST_URL=${NETPULSE_SERVERS_LIST_URL:-http://127.0.0.1:$NETPULSE_BACKEND_PORT/servers}
export NETPULSE_RESULTS_URL=${NETPULSE_RESULTS_URL:-http://127.0.0.1:$NETPULSE_BACKEND_PORT/results}
export NETPULSE_KEY=$(head -c 16 /dev/urandom | od -An -tx1 | tr -d ' \n')
