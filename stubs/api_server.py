#!/usr/bin/env python3
"""Stand-in for the Lighthouse API server, which can't be had here.

A small working replacement: it loads its data from the JSON files in stubs/data (or --data),
answers every route the app calls by selecting and filtering that data by the ids
in the path and the body, and records what is PUT or POSTed in memory, so later reads see it, and,
with --log, as one JSON line per request in that file.

A date in the data is written relative to the day the server starts: "@today", "@today+3",
"@today-2 14:30". It is served in the API's .NET form "/Date(<ms since the epoch>+0000)/".
"""
import argparse
import datetime
import glob
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

DATE_TOKEN = re.compile(r"^@today([+-]\d+)?(?: (\d\d):(\d\d))?$")
MS_DATE = re.compile(r"/Date\((-?\d+)")


def ms_date(moment):
    return "/Date(%d+0000)/" % int(moment.timestamp() * 1000)


def millis(value):
    match = MS_DATE.match(value or "")
    return int(match.group(1)) if match else None


def resolve_dates(value, today):
    """Turns the data's "@today..." strings into API dates, in place of the tokens."""
    if isinstance(value, dict):
        return {key: resolve_dates(item, today) for key, item in value.items()}
    if isinstance(value, list):
        return [resolve_dates(item, today) for item in value]
    if isinstance(value, str):
        match = DATE_TOKEN.match(value)
        if match:
            day = today + datetime.timedelta(days=int(match.group(1) or 0))
            hour, minute = int(match.group(2) or 12), int(match.group(3) or 0)
            return ms_date(datetime.datetime(day.year, day.month, day.day, hour, minute))
    return value


def load_data(folder):
    """Merges the tables of every JSON file in the folder: rows of the same table are joined."""
    today = datetime.date.today()
    tables = {}
    for path in sorted(glob.glob(os.path.join(folder, "*.json"))):
        with open(path, encoding="utf-8") as data_file:
            for table, rows in json.load(data_file).items():
                tables.setdefault(table, []).extend(resolve_dates(rows, today))
    return tables


class Api:
    """The routes, each a pattern of the path after /api and a handler of its parts."""

    def __init__(self, tables, client_id, log_path):
        self.tables = tables
        self.client_id = client_id
        self.log_path = log_path
        self.lock = threading.Lock()
        self.routes = [
            ("GET", r"/modules/client/{c}/entries", self.modules),
            ("GET", r"/locations/client/{c}/entries", lambda: self.rows("locations")),
            ("GET", r"/locations/client/{c}/entries/(\w+)", lambda id: self.where("locations", LocationId=id)),
            ("POST", r"/notifications/client/{c}/active/", lambda body: self.active("notifications", body)),
            ("POST", r"/combinedfeeds/news/client/{c}/active/", lambda body: self.active("news", body)),
            ("POST", r"/combinedfeeds/feederinfos/client/{c}/entries/ids", self.blog_entries),
            ("POST", r"/combinedfeeds/feederinfos/client/{c}/entries/(\w+)",
             lambda id, body: self.record("feederInfoOpens", {"FeederInfoId": id})),
            ("POST", r"/combinedfeeds/news/client/{c}/entries/(\w+)",
             lambda id, body: self.record("newsOpens", {"NewsId": id})),
            ("GET", r"/news/client/{c}/locations/(\w+)/active", lambda id: self.active("news", [id])),
            ("POST", r"/feederinfos/client/{c}/entries/ids", self.blog_entries),
            ("GET", r"/feeders/client/{c}/entries", lambda: self.rows("feeders")),
            ("GET", r"/calendars/client/{c}/location/(\w+)/active/year/", self.events_of_year),
            ("GET", r"/directories/client/{c}/location/(\w+)/active/summaries/",
             lambda id: self.pick(self.where("directories", LocationId=id), "DirectoryId", "Name")),
            ("GET", r"/directories/client/{c}/entries/(\w+)", lambda id: self.where("directories", DirectoryId=id)),
            ("GET", r"/profiles/client/{c}/superintendent/first",
             lambda: self.where("profiles", Type="superintendent")[:1]),
            ("GET", r"/profiles/client/{c}/schoolboard/summaries",
             lambda: self.pick(self.where("profiles", Type="schoolboard"), "ProfileID", "Name", "Title", "Image")),
            ("GET", r"/profiles/client/{c}/entries/(\w+)", lambda id: self.where("profiles", ProfileID=id)),
            ("GET", r"/zonelocations/client/{c}/blockNumber/([^/]+)/streetName/([^/]+)/city/([^/]+)"
                    r"/locationType/Name/([^/]+)", self.zone_locations),
            ("GET", r"/incidentTopics/client/{c}/entries", lambda: self.rows("incidentTopics")),
            ("GET", r"/incidentConfigurations/client/{c}/entries", lambda: self.rows("incidentConfigurations")),
            ("GET", r"/incidentLocations/client/{c}/entries", lambda: self.rows("incidentLocations")),
            ("POST", r"/incidents/client/{c}/topic/(\w+)/", self.incident),
            ("PUT", r"/locationpushes/client/{c}/", self.location_push),
            ("POST", r"/guardians/client/{c}/login/([^/]+)", self.login),
            ("GET", r"/guardians/client/{c}/entries/(\w+)/students",
             lambda id: self.pick(self.where("students", GuardianID=id),
                                  "StudentID", "FirstName", "LastName", "LocationId")),
            ("GET", r"/termClassGrades/client/{c}/student/(\w+)/schoolyear",
             lambda id: self.class_grades(id, "SchoolYear")),
            ("GET", r"/termClassGrades/client/{c}/student/(\w+)/assignmentsmodule",
             lambda id: self.class_grades(id, "AssignmentsModule")),
            ("GET", r"/assignments/client/{c}/termClassGrades/(\w+)/gradesmodule", self.graded_assignments),
            ("GET", r"/assignments/client/{c}/termClassGrades/(\w+)/future/", self.future_assignments),
            ("GET", r"/attendances/client/{c}/student/(\w+)", lambda id: self.where("attendances", StudentID=id)),
            ("GET", r"/lunchbalances/client/{c}/student/(\w+)", lambda id: self.where("lunchbalances", StudentID=id)),
            ("GET", r"/lunchmenus/client/{c}/location/(\w+)/date/(\d{4}-\d\d-\d\d)/future", self.lunch_menus),
        ]
        self.routes = [(method, re.compile("^" + pattern.replace("{c}", r"(\w+)") + "$"), handler)
                       for method, pattern, handler in self.routes]

    def answer(self, method, path, body):
        """Returns (status, JSON answer)."""
        for route_method, pattern, handler in self.routes:
            match = pattern.match(path)
            if match and route_method == method:
                client, *args = [unquote(part) for part in match.groups()]
                if method in ("POST", "PUT"):
                    args.append(json.loads(body) if body.strip() else None)
                with self.lock:
                    self.log(method, path, body)
                    if client != str(self.client_id):
                        return 200, []
                    return 200, handler(*args)
        return 404, {"Message": "No route for %s %s" % (method, path)}

    def log(self, method, path, body):
        if self.log_path and method in ("POST", "PUT"):
            with open(self.log_path, "a", encoding="utf-8") as log_file:
                log_file.write(json.dumps({"method": method, "path": path, "body": body}) + "\n")

    # Selection helpers

    def rows(self, table):
        return self.tables.get(table, [])

    def where(self, table, **criteria):
        return [row for row in self.rows(table)
                if all(str(row.get(key)) == str(value) for key, value in criteria.items())]

    @staticmethod
    def pick(rows, *keys):
        return [{key: row.get(key) for key in keys} for row in rows]

    @staticmethod
    def now_ms():
        return int(datetime.datetime.now().timestamp() * 1000)

    def record(self, table, row):
        self.tables.setdefault(table, []).append(row)
        return []

    # Routes

    def modules(self):
        return self.pick(self.rows("modules"), "Name", "Enabled")

    def active(self, table, location_ids):
        """Rows of those locations whose display window (StartDate to EndDate) holds now."""
        now = self.now_ms()
        ids = [str(id) for id in (location_ids or [])]
        return [row for row in self.rows(table) if str(row.get("LocationId")) in ids
                and millis(row.get("StartDate")) <= now <= millis(row.get("EndDate"))]

    def blog_entries(self, feeder_ids):
        ids = [str(id) for id in (feeder_ids or [])]
        return [row for row in self.rows("feederinfos") if str(row.get("FeederId")) in ids]

    def events_of_year(self, location_id):
        """The location's events from a year back to a year ahead."""
        now, year = self.now_ms(), 366 * 24 * 3600 * 1000
        return [row for row in self.where("calendars", LocationId=location_id)
                if abs(millis(row.get("Date")) - now) <= year]

    def zone_locations(self, block_number, street, city, type_name):
        """Schools whose zone on that street in that city holds the block number, of that type."""
        try:
            block = int(block_number)
        except ValueError:
            return []
        type_ids = [str(row["LocationTypeId"]) for row in self.where("locationTypes", Name=type_name)]
        found = []
        for zone in self.rows("zones"):
            if (zone["Street"].lower() == street.strip().lower() and zone["City"].lower() == city.strip().lower()
                    and zone["BlockFrom"] <= block <= zone["BlockTo"]):
                for location in self.where("locations", LocationId=zone["LocationId"]):
                    if str(location.get("LocationTypeId")) in type_ids and {"Location": location} not in found:
                        found.append({"Location": location})
        return found

    def incident(self, topic_id, report):
        self.record("incidents", dict(report or {}, TopicId=topic_id))
        return True

    def location_push(self, push):
        """Stores the device's subscription to a location, or updates the one it has."""
        pushes = self.tables.setdefault("locationpushes", [])
        for row in pushes:
            if str(row.get("LocationId")) == str(push.get("LocationId")) and row.get("UDID") == push.get("UDID"):
                row.update(push)
                return []
        pushes.append(dict(push))
        return []

    def login(self, username, password):
        return self.pick([row for row in self.where("guardians", Username=username)
                          if row.get("Password") == password], "GuardianID")

    def class_grades(self, student_id, module):
        return [row for row in self.where("termClassGrades", StudentID=student_id) if row.get(module)]

    def graded_assignments(self, class_id):
        return [row for row in self.where("assignments", TermClassGradeID=class_id)
                if row.get("GradeScore") is not None]

    def future_assignments(self, class_id):
        today = datetime.datetime.combine(datetime.date.today(), datetime.time())
        start = int(today.timestamp() * 1000)
        return [row for row in self.where("assignments", TermClassGradeID=class_id)
                if millis(row.get("AssignmentDate")) >= start]

    def lunch_menus(self, location_id, day):
        start = int(datetime.datetime.strptime(day, "%Y-%m-%d").timestamp() * 1000)
        return [row for row in self.where("lunchmenus", LocationId=location_id)
                if millis(row.get("MenuDate")) >= start]


def make_handler(api):
    class Handler(BaseHTTPRequestHandler):
        def handle_request(self, method):
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8") if length else ""
            path = self.path.split("?")[0]
            if not path.startswith("/api/"):
                status, answer = 404, {"Message": "Not the API"}
            else:
                try:
                    status, answer = api.answer(method, path[len("/api"):], body)
                except (ValueError, TypeError, AttributeError) as error:
                    status, answer = 400, {"Message": str(error)}
            data = json.dumps(answer).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.handle_request("GET")

        def do_POST(self):
            self.handle_request("POST")

        def do_PUT(self):
            self.handle_request("PUT")

        def log_message(self, format, *args):
            sys.stderr.write("api_server: " + format % args + "\n")

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--data", default=os.path.join(here, "data"))
    parser.add_argument("--log", help="file that gets a JSON line per POST or PUT")
    parser.add_argument("--client", default="1", help="the client id the data belongs to")
    options = parser.parse_args()
    api = Api(load_data(options.data), options.client, options.log)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), make_handler(api))
    print("api_server: serving on port %d" % options.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
