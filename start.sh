#!/bin/bash
# The start: the stand-in server, then the app in Robolectric from its launcher until the splash
# hands over; prints the screen that shows and its texts, and writes target/start.png.
cd "$(dirname "$0")"
mvn -B -q -Dstyle.color=never test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | sed "s/\x1b\[[0-9;]*m//g" | grep -v "^\[\|^WARNING\|^Intent = \|^Invalid ID"
