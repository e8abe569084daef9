#!/usr/bin/env python3
# Stand-in for the app's backend (readtv.ghs.tv), which is not available. Python 3 standard library only.
# It serves the API the app calls: the config maps, device login with per-device URLs, every
# reward and purchase (validated, stored in memory, moving the device's fund and written to its ledger), statistics,
# the QR campaign, placeholder PNG images and HLS playlists. Rules and catalogue come from seed.json beside this file.
# Start: python3 stubs/backend/server.py [--port 8765] [--host 127.0.0.1]. State lives in memory until the server stops.
# Times are the machine's local wall clock ("yyyy-MM-dd HH:mm:ss", no zone; set TZ to change the zone).
import argparse
import datetime as dt
import hashlib
import json
import os
import random
import re
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlencode, urlsplit

GHS_TN, GHS_OKEN, WEIXIN_APP_ID = "readtv-tn-local", "readtv-oken-local", "wx-readtv-local"
TF = "%Y-%m-%d %H:%M:%S"
SEGMENT = 10            # seconds per HLS segment
CHANNEL_MAX_AGE = 300   # Cache-Control max-age of the channel list, seconds
RED_PACKET_SLACK = 5    # seconds a grab may arrive after a round's countdown
PAGE_SIZE = 10          # ledger rows a page
DEVICE_KEYS = ["sign_in_log", "draw_video_log", "device_channel_view_log", "device_red_packet_log", "vod_view_log",
               "device_answer_log", "weekly_stats", "weekly_task_log", "device_shopping_card",
               "device_fund_change_log", "davice_mobile_data"]
STAT_FIELDS = {  # statistics URL key -> fields its posts must carry (besides the device fields)
    "online_log": ["starts_at", "ends_at"], "channel_view_log": ["channel_id", "channel_name", "started_at", "ended_at"],
    "vod_view_log": ["started_at", "ended_at", "video_id", "video_name", "is_completed", "source"],
    "answer_log": ["video_id", "video_name", "question_id", "question_content"], "tile_hit_log": ["position", "type"],
    "event_ad_hit_log": ["position", "event_id", "event_name"],
    "category_ad_hit_log": ["position", "category_id", "category_name"],
    "weekly_task_hit_log": ["position", "is_completed", "task_id", "task_name"],
    "shopping_card_hit_log": ["source", "price", "is_bought"], "shopping_card_prompt_log": ["prompt_status", "prompt_content"],
    "category_hit": [], "error": [], "lag": [], "qr_error": [], "vod": [], "stay_report": ["status", "stay_time"]}
STAT_VALUES = {  # statistics URL key -> field -> allowed values
    "vod_view_log": {"source": {"weeklytask", "categoryad", "eventad", "reward", "indexad"}, "is_completed": {"0", "1"}},
    "answer_log": {"is_right": {"0", "1"}}, "tile_hit_log": {"type": {"video", "event", "category", ""}},
    "weekly_task_hit_log": {"is_completed": {"0", "1"}, "position": {"0", "1"}},
    "shopping_card_hit_log": {"source": {"video", "mall"}, "is_bought": {"0", "1"}},
    "shopping_card_prompt_log": {"prompt_status": {"1", "2", "3"}}}
DEVICE_FIELDS = ["device_id", "device_sn", "device_model", "device_app_id", "device_ip", "device_version"]


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


# ---- time -------------------------------------------------------------------------------------------------------
def now():
    return dt.datetime.now().replace(microsecond=0)


def fmt(t):
    return t.strftime(TF)


def parse_time(s):
    return dt.datetime.strptime(s.replace("T", " ")[:19], TF)


def today():
    return now().replace(hour=0, minute=0, second=0)


def week_start():
    t = today()
    return t - dt.timedelta(days=t.weekday())


def since(req, default):
    """The start of the window a list GET asks for with ?started_at= (a strtotime-like phrase or a time)."""
    phrase = req.query.get("started_at")
    if phrase is None:
        return {"today": today(), "week": week_start(), "all": dt.datetime.min}[default]
    p = " ".join(phrase.lower().split())
    named = {"this week midnight": week_start, "monday this week": week_start, "this week": week_start,
             "today": today, "midnight": today, "today midnight": today}
    if p in named:
        return named[p]()
    try:
        return parse_time(phrase) if len(phrase) >= 19 else dt.datetime.strptime(phrase, "%Y-%m-%d")
    except ValueError:
        raise Fail(400, "started_at not understood: %s" % phrase)


UNITS = {"": 1, "s": 1, "m": 60, "h": 3600, "d": 86400}
REL = re.compile(r"^~(now|day)([+-]\d+)([smhd]?)$")


def fix_times(obj, only):
    """Replaces '~now±N' (only='now', at start) or '~day+N' (only='day', per request) with a time."""
    if isinstance(obj, dict):
        return {k: fix_times(v, only) for k, v in obj.items()}
    if isinstance(obj, list):
        return [fix_times(v, only) for v in obj]
    m = REL.match(obj) if isinstance(obj, str) else None
    if m and m.group(1) == only:
        return fmt((now() if only == "now" else today()) + dt.timedelta(seconds=int(m.group(2)) * UNITS[m.group(3)]))
    return obj


def render(obj, base):
    """Output form: '@/path' -> absolute URL on this host, '~day' times resolved, '_' keys dropped."""
    if isinstance(obj, dict):
        return {k: render(v, base) for k, v in obj.items() if not k.startswith("_")}
    if isinstance(obj, list):
        return [render(v, base) for v in obj]
    if isinstance(obj, str) and obj.startswith("@/"):
        return base + obj[1:]
    return fix_times(obj, "day")


def sha1(s):
    return hashlib.sha1(s.encode("utf-8")).hexdigest()


# ---- media ------------------------------------------------------------------------------------------------------
_png_cache = {}


def png(w, h, rgb):
    key = (w, h, rgb)
    if key not in _png_cache:
        def chunk(kind, data):
            return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
        raw = (b"\x00" + bytes.fromhex(rgb) * w) * h
        _png_cache[key] = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                           + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    return _png_cache[key]


TS_SEGMENT = (b"\x47\x1f\xff\x10" + b"\xff" * 184) * 8  # MPEG-TS null packets: a placeholder segment


def vod_playlist(base, duration):
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT, "#EXT-X-MEDIA-SEQUENCE:0",
             "#EXT-X-PLAYLIST-TYPE:VOD"]
    left, n = duration, 0
    while left > 0:
        d = min(SEGMENT, left)
        lines += ["#EXTINF:%d.0," % d, base + "/hls/seg/vod-%d.ts" % n]
        left, n = left - d, n + 1
    return "\n".join(lines + ["#EXT-X-ENDLIST", ""])


def live_playlist(base, channel_id):
    seq = int(time.time()) // SEGMENT
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT, "#EXT-X-MEDIA-SEQUENCE:%d" % seq]
    for n in range(seq, seq + 3):
        lines += ["#EXTINF:%d.0," % SEGMENT, base + "/hls/seg/live-%d-%d.ts" % (channel_id, n)]
    return "\n".join(lines + [""])


# ---- state ------------------------------------------------------------------------------------------------------
class Store:
    def __init__(self, seed):
        self.seed = fix_times(seed, "now")
        self.videos = {v["id"]: v for v in self.seed["videos"]}
        self.questions = {q["id"]: q for q in self.seed["questions"]}
        self.answers = {a["id"]: (q, a) for q in self.seed["questions"] for a in q["answers"]}
        self.campaigns = {c["id"]: c for c in self.seed["mobile_data_rule"]}  # nb_left is live stock
        self.lock = threading.RLock()
        self.devices, self.by_sn = {}, {}
        self.logs = {k: [] for k in DEVICE_KEYS}
        self.stats = {k: [] for k in STAT_FIELDS}
        self.orders = [dict(o, _seed=True) for o in self.seed["mobile_data_orders"]]
        self.qr, self.rate = {}, {}
        self.ids = {}

    def next_id(self, kind):
        self.ids[kind] = self.ids.get(kind, 0) + 1
        return self.ids[kind]

    def rule(self, key, rule_id):
        try:
            rid = int(rule_id)
        except (TypeError, ValueError):
            raise Fail(400, "rule_id missing or not a number")
        for r in self.seed[key]:
            if r["id"] == rid:
                return fix_times(r, "day")
        raise Fail(404, "no %s %s" % (key, rule_id))

    def add_log(self, dev, key, row, at=None):
        at = at or now()
        row = dict(row, id=self.next_id(key), _dev=dev["id"], _at=at)
        self.logs[key].append(row)
        return row

    def device_logs(self, dev, key, start=dt.datetime.min):
        return [r for r in self.logs[key] if r["_dev"] == dev["id"] and r["_at"] >= start]

    def change_fund(self, dev, amount, description):
        if dev["fund"] + amount < 0:
            raise Fail(422, "fund %d does not cover %d" % (dev["fund"], -amount))
        dev["fund"] += amount
        self.add_log(dev, "device_fund_change_log",
                     {"description": description, "balance": amount, "fund": dev["fund"], "changed_at": fmt(now())})

    # -- catalogue expansion
    def video(self, vid):
        v = dict(self.videos[vid])
        v["uri"] = "@/hls/video/%d.m3u8" % vid
        if "question" in v:
            v["question"] = question_out(self.questions[v["question"]])
        return v

    def pictured(self, pairs):
        return [{"picture": {"uri": pic}, "video": self.video(vid)} for vid, pic in pairs]

    def event(self, eid):
        e = next(e for e in self.seed["events"] if e["id"] == eid)
        return {"id": e["id"], "name": e["name"], "bg_color": e["bg_color"], "starts_at": e["starts_at"],
                "ends_at": e["ends_at"], "picture": {"uri": e["picture"]}, "event_videos": self.pictured(e["videos"])}

    def weekly_value(self, dev, stat):
        ws = week_start()
        if stat == "vod_views":
            return len(self.device_logs(dev, "vod_view_log", ws))
        total, end = 0, now()
        for r in self.stats["channel_view_log"]:
            if r.get("device_sn") == dev["sn"] or r.get("device_id") == str(dev["id"]):
                s, e = max(parse_time(r["started_at"]), ws), min(parse_time(r["ended_at"]), end)
                total += max(0, int((e - s).total_seconds()))
        return total


def question_out(q):
    return dict(q, answers=[dict(a, is_right=a["right"]) for a in q["answers"]])


def stamped(row):
    """A stored row as the app reads it: its time under both spellings the models use."""
    return dict(row, loggedAt=fmt(row["_at"]), logged_at=fmt(row["_at"]))


def newest_first(rows, stamp=True):
    rows = sorted(rows, key=lambda r: (r["_at"], r["id"]), reverse=True)
    return [stamped(r) for r in rows] if stamp else rows


# ---- request plumbing -------------------------------------------------------------------------------------------
class Req:
    def __init__(self, handler, method, body, base):
        parts = urlsplit(handler.path)
        self.method, self.path = method, parts.path
        self.query_list = parse_qsl(parts.query, keep_blank_values=True)
        self.query = dict(self.query_list)
        self.form = dict(parse_qsl(body.decode("utf-8"), keep_blank_values=True)) if body else {}
        self.base = base

    def url(self, path):
        return self.base + path

    def need(self, *names):
        missing = [n for n in names if n not in self.form]
        if missing:
            raise Fail(400, "missing form fields: " + ", ".join(missing))
        return [self.form[n] for n in names]


def json_answer(obj, status=200, headers=None):
    return status, obj, headers or {}


def created(row, dev):
    """The 201 answer to a device POST: the stored row with its time under both spellings, plus the new fund."""
    return json_answer(dict(stamped(row), fund=dev["fund"]), 201)


# ---- global GETs ------------------------------------------------------------------------------------------------
def get_config(req):
    cfg = {k: req.url("/api/" + k) for k in ["devices", "channel_view_rule", "sign_in_reward_rule", "red_pack_rule",
                                             "draw_video_rule", "shopping_card_rule", "weekly_tasks", "announcements",
                                             "tiles", "categories", "mobile_data_rule", "mobile_data", "questions",
                                             "letv_recommend"]}
    cfg.update(stay_report=req.url("/api/stats/stay_report"))
    cfg.update(video=req.url("/api/videos/{video}"), version=req.url("/api/versions/{device_model}"),
               channel=req.url("/api/channels/playing"))
    cfg.update(S.seed["config"])
    return json_answer(cfg)


def get_video_config(req):
    return json_answer({"channel": req.url("/api/channels"), "video": req.url("/api/videos/{video}")})


def get_statistics(req):
    return json_answer({k: req.url("/api/stats/" + k) for k in STAT_FIELDS})


def seed_list(key):
    return lambda req: json_answer(S.seed[key])


def get_announcements(req):
    out = []
    for a in S.seed["announcements"]:
        out.append(dict(a, startsAt=a["starts_at"], endsAt=a["ends_at"]))
    return json_answer(out)


def get_draw_video_rule(req):
    return json_answer([dict(r, video=S.video(r["video"])) for r in S.seed["draw_video_rule"]])


def get_tiles(req):
    out = []
    for t in S.seed["tiles"]:
        tile = {"rows": t["rows"], "cols": t["cols"], "type": {(1, 1): 2, (1, 2): 3, (2, 1): 4}[(t["rows"], t["cols"])],
                "picture": {"uri": t["picture"]}}
        if "video" in t:
            tile["video"] = S.video(t["video"])
        if "event" in t:
            e = S.event(t["event"])
            tile["event"] = {"id": e["id"], "name": e["name"], "uri": "@/api/events/%d" % e["id"],
                             "starts_at": e["starts_at"], "ends_at": e["ends_at"]}
        if "category" in t:
            tile["catetory"] = tile["category"] = {"id": t["category"]}
        out.append(tile)
    return json_answer(out)


def get_categories(req):
    out = [{"id": c["id"], "name": c["name"], "picture": {"uri": c["picture"]}, "category_videos": S.pictured(c["videos"])}
           for c in S.seed["categories"]]
    return json_answer(out)


def get_event(req, eid):
    if not any(e["id"] == int(eid) for e in S.seed["events"]):
        raise Fail(404, "no event " + eid)
    return json_answer(S.event(int(eid)))


def get_video(req, vid):
    if int(vid) not in S.videos:
        raise Fail(404, "no video " + vid)
    return json_answer(S.video(int(vid)))


def get_questions(req):
    return json_answer([question_out(q) for q in S.seed["questions"]])


def get_version(req, model):
    return json_answer(S.seed["version"])


def channels(with_playing):
    out = []
    for c in S.seed["channels"]:
        ch = {"id": c["id"], "name": c["name"], "logo": {"uri": c["logo"]},
              "live_stream_uris": ["@/hls/channel/%d.m3u8" % c["id"]], "current_program": c["current_program"]}
        if with_playing:
            banner = {"uri": c["banner"], "width": 1280, "height": 120}
            ch.update(banner=banner, playing=dict(c["current_program"], banner=banner))
        out.append(ch)
    return out


def get_channels(req):
    return json_answer(channels(False), headers={"Cache-Control": "max-age=%d" % CHANNEL_MAX_AGE})


def get_channels_playing(req):
    return json_answer(channels(True), headers={"Cache-Control": "max-age=%d" % CHANNEL_MAX_AGE,
                                                     "Refresh": "%d; url=%s" % (CHANNEL_MAX_AGE, req.url(req.path))})


def get_letv_recommend(req):
    return json_answer({"host": "127.0.0.1", "nodelist": [{"location": req.url("/files/speedtest-%d.bin" % n), "gone": n}
                                                         for n in (1, 2, 3)]})


def order_out(o, req):
    rule = S.campaigns.get(o["rule"])
    return dict({k: v for k, v in o.items() if k not in ("rule", "device")}, flow_id=o["order_id"],
                mobile_data_rule=rule or {"id": o["rule"]}, device={"id": o["device"]})


def get_mobile_data_rule(req):
    with S.lock:
        return json_answer(S.seed["mobile_data_rule"])


def get_mobile_data(req):
    with S.lock:
        return json_answer([order_out(o, req) for o in sorted(S.orders, key=lambda o: o["created_at"])])


# ---- device login -----------------------------------------------------------------------------------------------
def post_devices(req):
    sn, password = req.need("device_sn", "password")
    if not sn:
        raise Fail(400, "device_sn is empty")
    if password.lower() != sha1(sn + GHS_TN + GHS_OKEN):
        raise Fail(403, "wrong password")
    with S.lock:
        dev = S.by_sn.get(sn)
        is_new = dev is None
        if is_new:
            did = S.next_id("device")
            dev = {"id": did, "sn": sn, "secret": sha1("device:%s:%d" % (sn, did) + GHS_OKEN)[:16], "fund": 0,
                   "created_at": fmt(now())}
            S.devices[did], S.by_sn[sn] = dev, dev
        answer = {"device": {"id": dev["id"], "stats": {"fund": dev["fund"]}, "user_info": {}}}
        for k in DEVICE_KEYS:
            answer[k] = req.url("/api/devices/%d/%s/%s" % (dev["id"], dev["secret"], k))
    return json_answer(answer, 201 if is_new else 200)


# ---- per-device resources ---------------------------------------------------------------------------------------
def sign_in_log(req, dev):
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "sign_in_log", since(req, "today"))))
    if S.device_logs(dev, "sign_in_log", today()):
        raise Fail(409, "already signed in today")
    n = len(S.device_logs(dev, "sign_in_log", week_start()))
    rules = S.seed["sign_in_reward_rule"]
    if n >= len(rules):
        raise Fail(409, "all sign-ins of this week are done")
    reward = rules[n]["reward"]
    t = now()
    row = S.add_log(dev, "sign_in_log", {"reward": reward, "week_number": t.strftime("%G-W%V"), "number": n + 1}, t)
    S.change_fund(dev, reward, "签到奖励(本周第%d次)" % (n + 1))
    return created(row, dev)


def draw_video_log(req, dev):
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "draw_video_log", since(req, "today"))))
    rule_id, order, completed = req.need("rule_id", "order", "is_completed")
    rule = S.rule("draw_video_rule", rule_id)
    if order not in ("0", "1", "2", "3"):
        raise Fail(400, "order must be 0..3")
    if completed not in ("true", "false"):
        raise Fail(400, "is_completed must be true or false")
    if len(S.device_logs(dev, "draw_video_log", today())) >= int(S.seed["config"]["max_daily_draw_times"]):
        raise Fail(429, "no lucky bags left today")
    done = completed == "true"
    reward = rule["reward"] if done else 0
    row = S.add_log(dev, "draw_video_log", {"rule_id": rule["id"], "order": int(order), "is_completed": done,
                                             "reward": reward})
    if done:
        S.change_fund(dev, reward, "福袋奖励")
    return created(row, dev)


def device_channel_view_log(req, dev):
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "device_channel_view_log", since(req, "today"))))
    rule = S.rule("channel_view_rule", req.need("rule_id")[0])
    t = now()
    if not rule["start_time"] <= t.strftime("%H:%M:%S") <= rule["end_time"]:
        raise Fail(422, "outside the rule's window %s-%s" % (rule["start_time"], rule["end_time"]))
    last = [r for r in S.device_logs(dev, "device_channel_view_log", today()) if r["rule_id"] == rule["id"]]
    if last and (t - last[-1]["_at"]).total_seconds() < 0.9 * rule["interval"]:
        raise Fail(429, "less than %d s since the last reward" % rule["interval"])
    row = S.add_log(dev, "device_channel_view_log", {"rule_id": rule["id"], "reward": rule["reward"]}, t)
    S.change_fund(dev, rule["reward"], "看电视奖励")
    return created(row, dev)


def device_red_packet_log(req, dev):
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "device_red_packet_log", since(req, "today"))))
    rule = S.rule("red_pack_rule", req.need("rule_id")[0])
    t = now()
    starts, ends = parse_time(rule["starts_at"]), parse_time(rule["ends_at"])
    if not starts <= t < ends:
        raise Fail(422, "red packet rule %d is not running" % rule["id"])
    elapsed = int((t - starts).total_seconds())
    rnd = elapsed // rule["interval"]
    if elapsed - rnd * rule["interval"] > rule["countdown"] + RED_PACKET_SLACK:
        raise Fail(422, "outside the grab window of round %d" % rnd)
    round_start = fmt(starts + dt.timedelta(seconds=rnd * rule["interval"]))
    if any(r["rule_id"] == rule["id"] and r["round_started_at"] == round_start
           for r in S.device_logs(dev, "device_red_packet_log")):
        raise Fail(409, "already grabbed in this round")
    row = S.add_log(dev, "device_red_packet_log", {"rule_id": rule["id"], "round_started_at": round_start,
                                                    "reward": rule["reward"]}, t)
    S.change_fund(dev, rule["reward"], "抢红包")
    return created(row, dev)


def vod_view_log(req, dev):
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "vod_view_log", since(req, "all"))))
    if "source" in req.form or "started_at" in req.form:  # a statistics post sent here through the shared key
        return post_stat(req, "vod_view_log", dev)
    vid = req.need("video_id")[0]
    if not vid.isdigit() or int(vid) not in S.videos:
        raise Fail(404, "no video %s" % vid)
    video = S.videos[int(vid)]
    if any(r["video_id"] == video["id"] for r in S.device_logs(dev, "vod_view_log", today())):
        raise Fail(409, "video %s already rewarded today" % vid)
    row = S.add_log(dev, "vod_view_log", {"video_id": video["id"], "reward": video["reward"]})
    S.change_fund(dev, video["reward"], "看视频奖励: " + video["name"])
    return created(row, dev)


def device_answer_log(req, dev):
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "device_answer_log", since(req, "all"))))
    aid = req.need("answer_id")[0]
    if not aid.isdigit() or int(aid) not in S.answers:
        raise Fail(404, "no answer %s" % aid)
    question, answer = S.answers[int(aid)]
    if any(r["question_id"] == question["id"] for r in S.device_logs(dev, "device_answer_log", today())):
        raise Fail(409, "question %d already answered today" % question["id"])
    answer = dict(answer, is_right=answer["right"])
    row = S.add_log(dev, "device_answer_log", {"question_id": question["id"], "answer": answer})
    S.change_fund(dev, answer["reward"], "答题奖励" if answer["right"] else "答题鼓励")
    return created(row, dev)


def weekly_stats(req, dev):
    return json_answer([{"type": t["id"], "value": S.weekly_value(dev, t["_stat"])} for t in S.seed["weekly_tasks"]])


def weekly_task_log(req, dev):
    tasks = {t["id"]: t for t in S.seed["weekly_tasks"]}
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "weekly_task_log", since(req, "all"))))
    task_id = req.need("task_id")[0]
    task = tasks.get(task_id)
    if task is None:
        raise Fail(404, "no weekly task %s" % task_id)
    value = S.weekly_value(dev, task["_stat"])
    if value < task["goal"]:
        raise Fail(422, "goal not reached: %d of %d" % (value, task["goal"]))
    if any(r["task"]["id"] == task_id for r in S.device_logs(dev, "weekly_task_log", week_start())):
        raise Fail(409, "already claimed this week")
    t = now()
    row = S.add_log(dev, "weekly_task_log", {"week_number": t.strftime("%G-W%V"), "task": task, "reward": task["reward"]}, t)
    S.change_fund(dev, task["reward"], "每周任务奖励: " + task["name"])
    return created(row, dev)


def device_shopping_card(req, dev):
    if req.method == "GET":
        return json_answer(newest_first(S.device_logs(dev, "device_shopping_card"), stamp=False))
    rule = S.rule("shopping_card_rule", req.need("rule_id")[0])
    if dev["fund"] < rule["price"]:
        raise Fail(422, "fund %d does not cover %d" % (dev["fund"], rule["price"]))
    codes = {r["code"] for r in S.logs["device_shopping_card"]}
    code = None
    while code is None or code in codes:
        code = "%016d" % random.randrange(10 ** 15, 10 ** 16)
    t = now()
    row = S.add_log(dev, "device_shopping_card", {
        "code": code, "price": rule["price"], "min_product_price": rule["min_product_price"], "rule_id": rule["id"],
        "created_at": fmt(t), "expiry_date": fmt(t + dt.timedelta(days=rule.get("validity_days", 30))),
        "consumed": False, "is_consumed": False}, t)
    S.change_fund(dev, -rule["price"], "购买%d元购物卡" % (rule["price"] // 100))
    return json_answer(dict(row, fund=dev["fund"]), 201)


def davice_mobile_data(req, dev):
    mine = [o for o in S.orders if o["device"] == dev["id"]]
    if req.method == "GET":
        return json_answer([order_out(o, req) for o in sorted(mine, key=lambda o: o["created_at"])])
    rule_id, mobile = req.need("rule_id", "mobile")
    if not re.fullmatch(r"1\d{10}", mobile):
        raise Fail(422, "mobile must be 11 digits starting with 1")
    c = S.rule("mobile_data_rule", rule_id)
    live = S.campaigns[c["id"]]
    t = now()
    if not parse_time(c["starts_at"]) < t < parse_time(c["ends_at"]):
        raise Fail(422, "campaign %d is not running" % c["id"])
    if live["nb_left"] <= 0:
        raise Fail(410, "campaign %d is sold out" % c["id"])
    if any(o["rule"] == c["id"] for o in mine):
        raise Fail(409, "one order per device and campaign")
    S.change_fund(dev, -c["price"], "抢流量%dM" % c["megabyte"])
    live["nb_left"] -= 1
    order = {"mobile": mobile, "megabyte": c["megabyte"], "price": c["price"], "status": "SUCCESS",
             "order_id": "MD%s%04d" % (t.strftime("%Y%m%d%H%M%S"), S.next_id("order")), "created_at": fmt(t),
             "rule": c["id"], "device": dev["id"]}
    S.orders.append(order)
    return json_answer(dict(order_out(order, req), fund=dev["fund"]), 201)


def device_fund_change_log(req, dev):
    rows = newest_first(S.device_logs(dev, "device_fund_change_log"), stamp=False)
    try:
        page = max(int(req.query.get("page", "1")), 1)
        size = min(max(int(req.query.get("pageSize", PAGE_SIZE)), 1), 100)
    except ValueError:
        raise Fail(400, "page and pageSize are numbers")
    links = []
    link = lambda p, rel: '<%s?%s>; rel="%s"' % (req.url(req.path), urlencode({"page": p, "pageSize": size}), rel)
    if page * size < len(rows):
        links.append(link(page + 1, "next"))
    if page > 1:
        links.append(link(page - 1, "previous"))
    return json_answer(rows[(page - 1) * size:page * size], headers={"Link": ", ".join(links)} if links else {})


DEVICE_HANDLERS = {k: globals()[k] for k in DEVICE_KEYS}
DEVICE_POSTS = {"sign_in_log", "draw_video_log", "device_channel_view_log", "device_red_packet_log", "vod_view_log",
                "device_answer_log", "weekly_task_log", "device_shopping_card", "davice_mobile_data"}


def device_resource(req, did, secret, key):
    dev = S.devices.get(int(did))
    if dev is None or dev["secret"] != secret or key not in DEVICE_HANDLERS:
        raise Fail(404, "no such device resource")
    if req.method == "POST" and key not in DEVICE_POSTS:
        raise Fail(405, "%s takes no POST" % key)
    with S.lock:
        return DEVICE_HANDLERS[key](req, dev)


# ---- statistics -------------------------------------------------------------------------------------------------
def post_stat(req, key, dev=None):
    f = req.form
    if not f.get("device_sn") and dev is None:
        return json_answer({}, 200)  # nothing to attribute (e.g. a reward post sent here through the shared key)
    missing = [n for n in STAT_FIELDS[key] + (DEVICE_FIELDS if dev is None else []) if n not in f]
    if missing:
        raise Fail(400, "missing form fields: " + ", ".join(missing))
    for n, allowed in STAT_VALUES.get(key, {}).items():
        if n in f and f[n] not in allowed:
            raise Fail(422, "%s=%s not allowed" % (n, f[n]))
    for a, b in (("started_at", "ended_at"), ("starts_at", "ends_at")):
        if a in f:
            try:
                if parse_time(f[b]) < parse_time(f[a]):
                    raise Fail(422, "%s before %s" % (b, a))
            except (ValueError, KeyError):
                raise Fail(422, "%s/%s are not yyyy-MM-dd HH:mm:ss" % (a, b))
    for n in ("position", "price", "video_id", "channel_id", "question_id", "answer_id", "event_id", "category_id"):
        if n in f and not re.fullmatch(r"-?\d+", f[n]):
            raise Fail(422, "%s is not a number" % n)
    row = dict(f, id=S.next_id("stat"), received_at=fmt(now()))
    if dev is not None:
        row.setdefault("device_sn", dev["sn"])
        row.setdefault("device_id", str(dev["id"]))
    with S.lock:
        S.stats[key].append(row)
    return json_answer({}, 201)


def stats_route(req, key):
    if key not in STAT_FIELDS:
        raise Fail(404, "no statistics log " + key)
    return post_stat(req, key)


# ---- QR campaign and rate limit ---------------------------------------------------------------------------------
def get_qr(req):
    params = [(k, v) for k, v in req.query_list if k != "token"]
    expected = sha1("&".join("%s=%s" % kv for kv in sorted(params, key=lambda kv: kv[0])) + GHS_TN + GHS_OKEN)
    if req.query.get("token", "").lower() != expected:
        raise Fail(403, "bad token")
    sn = req.query.get("device_sn", "")
    if not sn or req.query.get("appid") != WEIXIN_APP_ID:
        raise Fail(400, "device_sn and appid=%s are required" % WEIXIN_APP_ID)
    with S.lock:
        state = S.qr.get(sn)
        if req.query.get("m") == "loop":
            return json_answer(dict(S.seed["qr_campaign"], qr_url="",
                                    result=1 if state and state.get("scanned_at") else 0))
        if req.query.get("qrc_model") != "1":
            raise Fail(400, "qrc_model=1 or m=loop")
        if state and state.get("scanned_at"):  # this device has taken part: no more campaign for it
            return json_answer(dict(S.seed["qr_campaign"], qr_url="", result=1))
        S.qr[sn] = {"issued_at": fmt(now())}
        code = quote(sn, safe="")
        return json_answer(dict(S.seed["qr_campaign"], qr_url=req.url("/api/qr/code/%s.png" % code),
                                scan_url=req.url("/api/qr/scan/" + code), result=0))


def get_qr_code(req, sn):
    if unquote(sn) not in S.qr:
        raise Fail(404, "no QR issued for this device")
    return 200, png(240, 240, "111111"), {"Content-Type": "image/png",
                                          "X-Scan-Url": req.url("/api/qr/scan/" + sn)}


def get_qr_scan(req, sn):
    with S.lock:
        state = S.qr.get(unquote(sn))
        if state is None:
            raise Fail(404, "no QR issued for this device")
        state.setdefault("scanned_at", fmt(now()))
    return 200, "<html><body><h1>参与成功</h1></body></html>".encode("utf-8"), {"Content-Type": "text/html; charset=utf-8"}


def get_rate_limit(req):
    period, uniqid = req.query.get("period", ""), req.query.get("uniqid", "")
    if not uniqid or not (period == "daily" or period.isdigit()):
        raise Fail(400, "period=daily|<seconds> and uniqid are required")
    t = now()
    with S.lock:
        last = S.rate.get((uniqid, period))
        open_ = last is None or (last < today() if period == "daily" else (t - last).total_seconds() >= int(period))
        if not open_:
            return json_answer({"period": period, "allowed": False}, 429)
        S.rate[(uniqid, period)] = t
    return json_answer({"period": period, "allowed": True})


# ---- files ------------------------------------------------------------------------------------------------------
def get_img(req, w, h, rgb):
    if not 0 < int(w) <= 2048 or not 0 < int(h) <= 2048:
        raise Fail(400, "size out of range")
    return 200, png(int(w), int(h), rgb), {"Content-Type": "image/png", "Cache-Control": "max-age=86400"}


def get_hls_video(req, vid):
    if int(vid) not in S.videos:
        raise Fail(404, "no video " + vid)
    return 200, vod_playlist(req.base, S.videos[int(vid)]["duration"]).encode(), {"Content-Type": "application/vnd.apple.mpegurl"}


def get_hls_channel(req, cid):
    if not any(c["id"] == int(cid) for c in S.seed["channels"]):
        raise Fail(404, "no channel " + cid)
    return 200, live_playlist(req.base, int(cid)).encode(), {"Content-Type": "application/vnd.apple.mpegurl"}


def get_segment(req, name):
    return 200, TS_SEGMENT, {"Content-Type": "video/mp2t"}


def get_file(req, name):
    if name.endswith(".apk"):  # a placeholder download standing in for the update package
        return 200, b"PK\x05\x06" + b"\x00" * 18, {"Content-Type": "application/vnd.android.package-archive"}
    return 200, b"\x00" * 65536, {"Content-Type": "application/octet-stream"}


ROUTES = [
    ("GET", r"/api/config", get_config),
    ("GET", r"/api/video_config", get_video_config),
    ("GET", r"/api/statistics", get_statistics),
    ("GET", r"/api/qr", get_qr),
    ("GET", r"/api/qr/code/([^/]+)\.png", get_qr_code),
    ("GET", r"/api/qr/scan/([^/]+)", get_qr_scan),
    ("GET", r"/api/rate_limit", get_rate_limit),
    ("POST", r"/api/devices", post_devices),
    ("GET|POST", r"/api/devices/(\d+)/(\w+)/(\w+)", device_resource),
    ("GET", r"/api/channel_view_rule", seed_list("channel_view_rule")),
    ("GET", r"/api/sign_in_reward_rule", seed_list("sign_in_reward_rule")),
    ("GET", r"/api/red_pack_rule", seed_list("red_pack_rule")),
    ("GET", r"/api/draw_video_rule", get_draw_video_rule),
    ("GET", r"/api/shopping_card_rule", seed_list("shopping_card_rule")),
    ("GET", r"/api/weekly_tasks", seed_list("weekly_tasks")),
    ("GET", r"/api/announcements", get_announcements),
    ("GET", r"/api/tiles", get_tiles),
    ("GET", r"/api/categories", get_categories),
    ("GET", r"/api/events/(\d+)", get_event),
    ("GET", r"/api/videos/(\d+)", get_video),
    ("GET", r"/api/questions", get_questions),
    ("GET", r"/api/versions/(.+)", get_version),
    ("GET", r"/api/mobile_data_rule", get_mobile_data_rule),
    ("GET", r"/api/mobile_data", get_mobile_data),
    ("GET", r"/api/channels", get_channels),
    ("GET", r"/api/channels/playing", get_channels_playing),
    ("GET", r"/api/letv_recommend", get_letv_recommend),
    ("POST", r"/api/stats/(\w+)", stats_route),
    ("GET", r"/img/(\d+)x(\d+)/([0-9a-fA-F]{6})\.png", get_img),
    ("GET", r"/hls/video/(\d+)\.m3u8", get_hls_video),
    ("GET", r"/hls/channel/(\d+)\.m3u8", get_hls_channel),
    ("GET", r"/hls/seg/([\w-]+)\.ts", get_segment),
    ("GET", r"/files/([\w.-]+)", get_file),
]
ROUTES = [(m.split("|"), re.compile(p + "$"), f) for m, p, f in ROUTES]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "readtv-backend-stand-in/1"

    def handle_method(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        try:
            req = Req(self, method, body, base)
            for methods, pattern, func in ROUTES:
                m = pattern.match(req.path)
                if m:
                    if method not in methods:
                        raise Fail(405, "method not allowed")
                    status, payload, headers = func(req, *m.groups())
                    break
            else:
                raise Fail(404, "no route for " + req.path)
        except Fail as e:
            status, payload, headers = e.status, {"error": e.message}, {}
        except UnicodeDecodeError:
            status, payload, headers = 400, {"error": "body is not UTF-8"}, {}
        if not isinstance(payload, bytes):
            payload = json.dumps(render(payload, base), ensure_ascii=False).encode("utf-8")
            headers = dict({"Content-Type": "application/json; charset=utf-8", "Cache-Control": "no-store"}, **headers)
        self.send_response(status)  # also sends the Date header (RFC 1123)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")


S = None


def main():
    global S
    ap = argparse.ArgumentParser(description="Stand-in for the readtv app's backend.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        S = Store(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print("readtv backend stand-in on http://%s:%d (local time %s)" % (args.host, args.port, fmt(now())), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
