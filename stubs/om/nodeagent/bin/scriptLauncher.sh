#!/bin/bash
# Stand-in for the node agent's / controller's script launcher (the agent is not part of this
# project): runs its arguments as one shell command line, then prints the end marker the script
# handler waits for on stdout and on stderr, and exits with the command's exit code.
eval "$*"
rc=$?
echo "--EOF--"
echo "--EOF--" >&2
exit $rc
