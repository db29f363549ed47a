package vps.performance_testing.appian

/**
 * Walks a parsed JSON tree depth-first in document order. Each map entry is handed to
 * `visitor.visitMap(key, value)` and each list element to `visitor.visitList(element)`; what the
 * visitor returns replaces the visited value, and the walk goes on into it.
 */
public class UnwelcomeVisitorIterator {

    static void traverse(def data, def visitor) {
        if(data instanceof Map) {
            data.entrySet().each { entry ->
                entry.value = visitor.visitMap(entry.key, entry.value)
                traverse(entry.value, visitor)
            }
        } else if(data instanceof List) {
            def iterator = data.listIterator()
            while(iterator.hasNext()) {
                def element = visitor.visitList(iterator.next())
                iterator.set(element)
                traverse(element, visitor)
            }
        }
    }
}
