/*
 * Two fixed caps: collections read per provider and items read per collection.
 */
package uk.co.belvalin.data.iptv

/**
 * Upper bounds on how much one media server request asks for, so a very large server can't fill
 * the screen lists or memory.
 */
object BelvaLinLimits {
    const val MAX_COLLECTIONS_PER_PROVIDER = 200
    const val MAX_COLLECTION_ITEMS = 500
}
