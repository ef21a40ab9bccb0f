#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here. It answers ApiService's four
requests from the users, follows and posts in data.json beside it: newest first, PAGE_SIZE posts
a page from page 0, filtered by language only where one is given. The port is the PORT
environment variable, 8000 by default, where ApiClient looks for it."""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 10
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as data_file:
    DATA = json.load(data_file)


def followed_ids(user):
    return [follow["followed"] for follow in DATA["follows"] if follow["follower"] == user]


def page_of_posts(users, page, language=None):
    posts = [post for post in DATA["posts"]
             if post["user"] in users and (not language or post["language"] == language)]
    posts.sort(key=lambda post: post["created"], reverse=True)
    return posts[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]


def answer(path, query):
    user = int(query["user"])
    if path == "/user/followed":
        ids = followed_ids(user)
        return [u for u in DATA["users"] if u["id"] in ids]
    page = int(query["page"])
    if path == "/feed/followed":
        return page_of_posts(followed_ids(user), page, query.get("language"))
    if path == "/feed/user" and query.get("order") == "created":
        return page_of_posts([user], page, query.get("language"))
    if path == "/feed/own":
        return page_of_posts([user], page)
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        try:
            body = answer(url.path, {key: values[0] for key, values in parse_qs(url.query).items()})
        except (KeyError, ValueError):
            return self.send_error(400)
        if body is None:
            return self.send_error(404)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(os.environ.get("PORT", "8000"))), Handler).serve_forever()
