/*
 * Stand-in for MediaPipe's native library (not served here): an empty shared library with the
 * name that BackgroundBlurringPreview loads. The build compiles it for this machine.
 */
