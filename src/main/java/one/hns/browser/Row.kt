package one.hns.browser

// Row shown in the downloads list.
data class Row(val id: Long, val label: String, val done: Boolean)
