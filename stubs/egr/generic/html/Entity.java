// Stand-in for the host server (not the real one): the named HTML character entities.
package egr.generic.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.translate.EntityArrays;

public final class Entity
{
    private static final List<Entity> SUPPORTED = load();

    private final String name;
    private final String characters;

    private Entity(final String name, final String characters)
    {
        this.name = name;
        this.characters = characters;
    }

    /**
     * Every HTML 4 entity as "&name;", and the legacy ones that HTML also accepts without the
     * semicolon (the Latin-1 entities and the basic XML ones) as "&name".
     */
    public static List<Entity> getSupportedEntities() { return SUPPORTED; }

    /** The entity as written in HTML, e.g. "&nbsp;". */
    public String getName() { return name; }

    /** The characters the entity stands for. */
    public String getCharacters() { return characters; }

    private static List<Entity> load()
    {
        final List<Entity> entities = new ArrayList<>();
        for (final Map<CharSequence, CharSequence> map : List.of(EntityArrays.BASIC_ESCAPE,
                EntityArrays.APOS_ESCAPE, EntityArrays.ISO8859_1_ESCAPE, EntityArrays.HTML40_EXTENDED_ESCAPE)) {
            map.forEach((chars, entity) -> entities.add(new Entity(entity.toString(), chars.toString())));
        }
        for (final Map<CharSequence, CharSequence> map : List.of(EntityArrays.BASIC_ESCAPE,
                EntityArrays.ISO8859_1_ESCAPE)) {
            map.forEach((chars, entity) -> {
                final String text = entity.toString();
                entities.add(new Entity(text.substring(0, text.length() - 1), chars.toString()));
            });
        }
        return Collections.unmodifiableList(entities);
    }
}
