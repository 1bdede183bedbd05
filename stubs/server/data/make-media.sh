#!/bin/bash
# Makes the sample media of the replacement vendor server with Debian's ffmpeg (their output is
# committed): 6 s of a test pattern with a tone, as HLS with AES-128 (two qualities) and as clear DASH.
set -euo pipefail
cd "$(dirname "$0")/videos/sample-clip/media"
src=(-f lavfi -i "testsrc=size=128x72:rate=10:duration=6" -f lavfi -i "sine=frequency=440:sample_rate=22050:duration=6")
rm -rf hls dash && mkdir -p hls/low hls/high dash
head -c 16 /dev/urandom > hls/key
printf 'key\n%s\n' "$PWD/hls/key" > /tmp/keyinfo
for q in low:64x36:40k high:128x72:80k; do
  IFS=: read -r name size rate <<< "$q"
  ffmpeg -v error "${src[@]}" -s "$size" -c:v libx264 -pix_fmt yuv420p -profile:v baseline -b:v "$rate" -g 20 -c:a aac -b:a 24k \
    -hls_time 2 -hls_playlist_type vod -hls_key_info_file /tmp/keyinfo \
    -hls_segment_filename "hls/$name/seg%d.ts" "hls/$name/index.m3u8"
  sed -i 's#URI="key"#URI="../key"#' "hls/$name/index.m3u8"
done
cat > hls/master.m3u8 <<'M3U8'
#EXTM3U
#EXT-X-STREAM-INF:BANDWIDTH=90000,RESOLUTION=64x36,CODECS="avc1.42c00a,mp4a.40.2"
low/index.m3u8
#EXT-X-STREAM-INF:BANDWIDTH=140000,RESOLUTION=128x72,CODECS="avc1.42c00b,mp4a.40.2"
high/index.m3u8
M3U8
ffmpeg -v error "${src[@]}" -map 0:v -map 0:v -map 1:a -c:v libx264 -pix_fmt yuv420p -profile:v baseline -g 20 \
  -s:v:0 64x36 -b:v:0 40k -s:v:1 128x72 -b:v:1 80k -c:a aac -b:a 24k \
  -f dash -adaptation_sets 'id=0,streams=0,1 id=1,streams=2' -seg_duration 2 -use_template 1 -use_timeline 0 \
  -init_seg_name 'init-$RepresentationID$.m4s' -media_seg_name 'chunk-$RepresentationID$-$Number$.m4s' dash/manifest.mpd
ffmpeg -v error -f lavfi -i "color=c=0x1565C0:size=128x72" -frames:v 1 -y poster.png
