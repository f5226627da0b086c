// Stand-in for Dashpanels: a text box in a module's config screen that writes its text into a config value.
package moth.boxxed.panels.api.module.config.gui.widgets;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class EditBoxFrameWidget<T, R extends ModuleConfigValue<T, R>> extends EditBox implements ConfigFrameWidget<T, R> {
    protected final R configValue;
    protected final Function<T, String> sanitizer;
    protected final Predicate<String> validator;
    private BiConsumer<R, T> valueSetter;

    public EditBoxFrameWidget(R configValue, Function<T, String> sanitizer, Predicate<String> validator, Font font,
            int width, int height, Component title) {
        super(font, width, height, title);
        this.configValue = configValue;
        this.sanitizer = sanitizer;
        this.validator = validator;
    }

    public R getConfigValue() {
        return configValue;
    }

    public EditBoxFrameWidget<T, R> valueSetter(BiConsumer<R, T> setter) {
        this.valueSetter = setter;
        return this;
    }

    /** Writes a parsed value into the config value through the setter. */
    public void apply(T parsed) {
        if (valueSetter != null) valueSetter.accept(configValue, parsed);
    }

    public boolean isTextValid() {
        return validator == null || validator.test(getValue());
    }
}
