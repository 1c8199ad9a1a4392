package com.dorvera.tv.data.api

import java.io.IOException

/**
 * An HTTP status (401, 403, 404) that another attempt would not change.
 */
class NonRetryableHttpException(val code: Int) : IOException("HTTP $code")
