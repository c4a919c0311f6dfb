{"apps": [
 {"title": "Star Puzzle", "desc": "Slide the stars into place.", "urlImg": "http://127.0.0.1:8000/app.png", "urlApp": "http://127.0.0.1:8000/star-puzzle"},
 {"title": "Sky Notes", "desc": "Notes that float over the sky.", "urlImg": "http://127.0.0.1:8000/app.png", "urlApp": "http://127.0.0.1:8000/sky-notes"},
 {"title": "Tide Clock", "desc": "When the sea comes in.", "urlImg": "http://127.0.0.1:8000/app.png", "urlApp": "http://127.0.0.1:8000/tide-clock"}
]}
