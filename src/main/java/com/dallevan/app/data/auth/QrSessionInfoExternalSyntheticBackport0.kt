package com.dallevan.app.data.auth
