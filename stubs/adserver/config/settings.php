{"onstart": true, "bubble": false, "push": true, "icon": false, "overlay": true, "video": false}
