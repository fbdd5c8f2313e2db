#!/bin/sh
# Stands in for a sound card, which this machine lacks, for the javax.sound backend
# (smile.cti.phone.audio.impl.AudioDevice): a PulseAudio system daemon with null sinks
# (sound.pa), which the ALSA pulse plugin makes ALSA's default PCM while it runs, so Java gets a
# mixer, "default [default]", whose lines play and capture at real-time speed. Run as root,
# before the JVM starts; a daemon already running is left as it is.
set -e
if ! command -v pulseaudio >/dev/null || ! command -v pactl >/dev/null || ! dpkg -s libasound2-plugins >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends pulseaudio pulseaudio-utils libasound2-plugins
fi
pactl info >/dev/null 2>&1 || pulseaudio --system --daemonize=yes --disallow-exit --disallow-module-loading \
  --exit-idle-time=-1 -n -F "$(cd "$(dirname "$0")" && pwd)/sound.pa"
