#!/bin/bash
# Recomputes, from what compiles now in this checkout, the files each module's build leaves out
# (<excludes>, <testExcludes>) and the bundles' manifests (Require-Bundle, Import-Package from the
# built classes, Export-Package, Bundle-Activator once it compiles). Scratch files go to
# $BUILD_TOOLS_WORK (default: the system's temporary folder). See build-tools/README.md.
set -e
cd "$(dirname "$0")/.."
export ROOT="$(pwd)"
tools="$ROOT/build-tools"
mvn -B -ntp -q install -N
for m in libs/xmlschema stubs/gef-fragment stubs/licence-server stubs/statistics-server stubs/services stubs/store-server stubs/css-validator; do
	mvn -B -ntp -q -f "$m/pom.xml" install -DskipTests
done
python3 "$tools/integrate.py"
python3 "$tools/apply.py" || echo "A file that was in the build no longer compiles (see above): mend it rather than exclude it."
python3 "$tools/setexcl.py" commons tests $(ls -d 0*_*) > /dev/null
python3 "$tools/manifests.py" commons tests $(ls -d 0*_* | grep -v 002_branding)
python3 "$tools/testprune.py"
