package com.galsavel.app.ui
