package com.cyrivia.ads.model

/**
 * One cell of CustomGridView; state true blocks the cell.
 */
data class Block(val state: Boolean)
