#!/usr/bin/env bash
# Starts the app in its host, Robolectric, after `mvn -q test-compile`: with no argument the
# launcher activity, played by the actions on standard input (see stubs/host/java/host/Keyer.java);
# with a class name, that class's main inside the host.
cd "$(dirname "$0")/.."
exec java -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
    -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false host.Host "$@"
