package garritro.internal

/**
 * Wrapper for Java API usage and Java runtime usage.
 */
internal enum class UsageWrapper(val value: String) {
    /**
     * Strings equal Gradle's Usage.JAVA_API and Usage.JAVA_RUNTIME values.
     */
    JAVA_API("java-api"),
    JAVA_RUNTIME("java-runtime"),
}
