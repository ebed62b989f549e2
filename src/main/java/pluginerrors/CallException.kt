package pluginerrors

/** The plugin's error under the name the reply helpers know it by. */
typealias CallException = webviewapi.FlutterErrorException
