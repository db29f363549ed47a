package vps.performance_testing.appian

/**
 * Wraps a component found in the response. It is itself a Map that delegates to the component,
 * so the extractor methods, JsonPath and `JsonOutput.toJson` read it as they read the component.
 */
public class SailObjectDecorator {

    @Delegate
    private final Map entry

    SailObjectDecorator(Map entry) {
        this.entry = entry
    }

    static SailObjectDecorator decorate(Map entry) {
        return new SailObjectDecorator(entry)
    }
}
