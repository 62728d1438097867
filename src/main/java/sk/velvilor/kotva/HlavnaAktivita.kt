package sk.velvilor.kotva

private const val TAG = "Kotva"
