package app.curriculum;

import app.model.LessonConfiguration;
import app.model.ScenarioConfig;
import java.util.Set;
import org.jgrapht.graph.DirectedMultigraph;

/**
 * A flight mode's lessons as a directed graph: each lesson is a vertex, each scenario that leads
 * from one lesson to the next is an edge.
 */
public class Curriculum extends DirectedMultigraph<LessonConfiguration, ScenarioConfig> {
    public Curriculum(Class<? extends ScenarioConfig> linkClass) {
        super(linkClass);
    }

    public boolean addLesson(LessonConfiguration lesson) {
        return addVertex(lesson);
    }

    public boolean addLink(LessonConfiguration from, LessonConfiguration to, ScenarioConfig scenario) {
        return addEdge(from, to, scenario);
    }

    /** The lessons in the order they were added. */
    public Set<LessonConfiguration> getLessons() {
        return vertexSet();
    }

    /** The lesson that the scenario leads to; IllegalArgumentException when it is no link here. */
    public LessonConfiguration nextLesson(ScenarioConfig scenario) {
        return getEdgeTarget(scenario);
    }

    public LessonConfiguration getTargetConfig(ScenarioConfig scenario) {
        return getEdgeTarget(scenario);
    }

    public LessonConfiguration getSourceConfig(ScenarioConfig scenario) {
        return getEdgeSource(scenario);
    }
}
