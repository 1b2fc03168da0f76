package com.dallevan.app.data.stats
