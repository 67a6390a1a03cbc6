// Stand-in for Google UMP's FormError: why a consent request or form failed.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
