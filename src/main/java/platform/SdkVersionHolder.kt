package platform

object SdkVersionHolder {
    /** Read by reflection so that a runtime without android.os.Build gives null instead of failing. */
    val sdkVersion: Int? = try {
        // If SDK_INT is not an Int, the cast fails and also gives null.
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as Int
    } catch (e: Exception) {
        null
    }
}
