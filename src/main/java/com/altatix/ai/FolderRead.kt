package com.altatix.ai

/** Something a tool read from the workspace: [kind] "file" or "folder", [text] its path. */
data class FolderRead(val kind: String, val text: String)
