"""Per-area request handlers of the backend stand-in; server.py imports every module here (see ../README.md)."""
