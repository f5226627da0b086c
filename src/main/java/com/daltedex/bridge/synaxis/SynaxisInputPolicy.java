/*
 * Turns one foreign sample on one port into a Decision for the channel that owns the port, without
 * modifying the channel. evaluate routes by port direction: receive ports go to evaluateValue,
 * activation ports go to evaluateActivation, and publish ports or ports of another channel are
 * ignored. evaluateValue stores numeric components after truncation and merges them into existing
 * components, or stores a boolean, and returns Ignore when nothing would change.
 * evaluateActivation maps a real or boolean sample to a strength from 0 to 15 and otherwise clears
 * the activation. A null sample is treated as Invalid throughout.
 */
package com.daltedex.bridge.synaxis;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SynaxisFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pure policy for turning a foreign Synaxis sample into an update to its single
 * declared channel. It returns an intention rather than mutating a bridge or
 * channel.
 */
public final class SynaxisInputPolicy {
    private SynaxisInputPolicy() {
    }

    /** Dispatches on the port's direction without conflating the input roles. */
    public static Decision evaluate(
            final BridgeChannel channel,
            final SynaxisPortDescriptor input,
            final SynaxisSignal sample) {
        Objects.requireNonNull(channel, "Bridge channel");
        Objects.requireNonNull(input, "Synaxis port");
        final SynaxisSignal safeSample = Objects.requireNonNullElse(
                sample,
                SynaxisSignal.Invalid.INSTANCE);
        // Here a port of another channel yields Ignore, whereas calling evaluateActivation
        // directly with such a port yields ClearActivation.
        if (!channel.id().equals(input.channelId())) {
            return Decision.Ignore.INSTANCE;
        }
        return switch (input.direction()) {
            case RECEIVE -> evaluateValue(channel, input, safeSample);
            case ACTIVATE -> evaluateActivation(channel, input, safeSample);
            case PUBLISH -> Decision.Ignore.INSTANCE;
        };
    }

    /** Value receive is orthogonal to whether AFN also publishes on another port of the same type. */
    public static Decision evaluateValue(
            final BridgeChannel channel,
            final SynaxisPortDescriptor input,
            final SynaxisSignal sample) {
        Objects.requireNonNull(channel, "Bridge channel");
        Objects.requireNonNull(input, "Synaxis port");
        final SynaxisSignal safeSample = Objects.requireNonNullElse(
                sample,
                SynaxisSignal.Invalid.INSTANCE);
        // Any mismatch with the channel's current receive settings, or a missing or invalid
        // sample, leaves the stored value as it is.
        if (
                input.direction() != SynaxisPortDirection.RECEIVE
                        || !channel.id().equals(input.channelId())
                        || !channel.synaxisReceive()
                        || channel.synaxisReceiveFormat() != input.format()
                        || safeSample instanceof SynaxisSignal.Missing
                        || safeSample instanceof SynaxisSignal.Invalid) {
            return Decision.Ignore.INSTANCE;
        }

        // The numeric path runs only when the sample's own numeric format is the port's format;
        // other pairings fall through to the boolean check or to Ignore.
        if (input.format().numeric()
                && input.format() == SynaxisSignal.numericFormat(safeSample)) {
            final List<Double> samples = SynaxisSignal.numericComponents(safeSample);
            // An empty component list is rejected here as well, so an empty sample never clears
            // stored components.
            if (!finite(samples)) {
                // Keep the previous value rather than storing a non-finite one.
                return Decision.Ignore.INSTANCE;
            }

            final List<Double> truncated = new ArrayList<>(samples.size());
            for (final double sampleValue : samples) {
                truncated.add(InformationValue.RealValue.truncate(sampleValue));
            }
            final List<Double> previous = channel.hasInformationValue()
                    && channel.informationValue() instanceof InformationValue.RealValue real
                    ? real.values()
                    : List.of();
            final int oldLength = previous.size();
            final List<Double> next = new ArrayList<>(Math.max(oldLength, truncated.size()));
            // A change is flagged up front when the sample has more components than are stored, or
            // when the channel holds no value or a non-real value.
            boolean materialChange = truncated.size() > oldLength
                    || !channel.hasInformationValue()
                    || !(channel.informationValue() instanceof InformationValue.RealValue);

            // Components beyond the sample's length keep their previous values.
            for (int index = 0; index < Math.max(oldLength, truncated.size()); index++) {
                // Merges by index. For example, with stored [1.0, 2.0, 3.0] and sample [1.5], next
                // becomes [truncate(1.5), 2.0, 3.0], and only index 0 is compared.
                final Double nextValue = index < truncated.size()
                        ? truncated.get(index)
                        : previous.get(index);
                next.add(nextValue);
                if (index < truncated.size() && index < oldLength) {
                    // Passes the raw sample; materiallyDifferent truncates it itself before
                    // comparing.
                    if (materiallyDifferent(samples.get(index), previous.get(index))) {
                        materialChange = true;
                    }
                }
            }

            final InformationValue.RealValue value = new InformationValue.RealValue(next);
            // Requires both a material change and actual inequality. For example, stored 0.5 and
            // sample 0.5004 differ by less than 0.001, so unless the sample is longer or another
            // component moved, this returns Ignore.
            return materialChange && (!channel.hasInformationValue()
                    || !value.equals(channel.informationValue()))
                    ? new Decision.InformationUpdate(value)
                    : Decision.Ignore.INSTANCE;
        }

        if (
                input.format() == SynaxisFormat.BOOLEAN
                        && safeSample instanceof SynaxisSignal.Bool value
        ) {
            final InformationValue next;
            // A boolean arriving on a multi-component real value sets only that value's primary
            // component to 1.0 or 0.0 and keeps the remaining components.
            if (
                    channel.hasInformationValue()
                            && channel.informationValue() instanceof InformationValue.RealValue real
                            && real.values().size() > 1
            ) {
                // Replace only the primary component. Dropping the other
                // components would lose information.
                final double primary = value.value() ? 1.0D : 0.0D;
                // If the primary component already equals the boolean's value, nothing changes.
                if (Double.compare(real.value(), primary) == 0) {
                    return Decision.Ignore.INSTANCE;
                }
                final List<Double> values = new ArrayList<>(real.values());
                values.set(0, primary);
                next = new InformationValue.RealValue(values);
            } else {
                // An absent, non-real or single-component value is replaced outright by a
                // BooleanValue.
                next = new InformationValue.BooleanValue(value.value());
            }
            return channel.hasInformationValue()
                    && next.equals(channel.informationValue())
                    ? Decision.Ignore.INSTANCE
                    : new Decision.InformationUpdate(next);
        }

        return Decision.Ignore.INSTANCE;
    }

    /** Strength is valid only on an activation surface; a receive channel cannot reinterpret it. */
    public static Decision evaluateActivation(
            final BridgeChannel channel,
            final SynaxisPortDescriptor input,
            final SynaxisSignal sample) {
        Objects.requireNonNull(channel, "Bridge channel");
        Objects.requireNonNull(input, "Synaxis port");
        final SynaxisSignal safeSample = Objects.requireNonNullElse(
                sample,
                SynaxisSignal.Invalid.INSTANCE);
        // Unlike the value path, a mismatch clears the activation rather than ignoring the sample,
        // so an activation never persists past its configuration.
        if (
                input.direction() != SynaxisPortDirection.ACTIVATE
                        || !channel.id().equals(input.channelId())
                        || !channel.synaxisActivation()
                        || channel.synaxisActivationFormat() != input.format()
        ) {
            return Decision.ClearActivation.INSTANCE;
        }
        if (safeSample instanceof SynaxisSignal.Missing || safeSample instanceof SynaxisSignal.Invalid) {
            return Decision.ClearActivation.INSTANCE;
        }
        // A non-finite real matches neither branch and ends in ClearActivation.
        if (
                input.format() == SynaxisFormat.REAL
                        && safeSample instanceof SynaxisSignal.Real signal
                        && Double.isFinite(signal.value())
        ) {
            return new Decision.ActivationStrength(strengthFromReal(signal.value()));
        }
        if (
                input.format() == SynaxisFormat.BOOLEAN
                        && safeSample instanceof SynaxisSignal.Bool signal
        ) {
            // A boolean maps only to the extremes: full strength 15 or none.
            return new Decision.ActivationStrength(signal.value() ? 15 : 0);
        }
        return Decision.ClearActivation.INSTANCE;
    }

    private static boolean finite(final List<Double> values) {
        if (values == null || values.isEmpty()) {
            return false;
        }
        for (final Double value : values) {
            if (value == null || !Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean materiallyDifferent(final double sample, final double value) {
        final double truncatedSample = InformationValue.RealValue.truncate(sample);
        // Equal truncated values are never material, however far apart the raw sample is.
        if (Double.compare(truncatedSample, value) == 0) {
            return false;
        }
        // A change is material only if it reaches one thousandth, allowing for
        // the binary representation error of both values.
        final double millesimal = 0.001D;
        final double difference = Math.abs(sample - value);
        final double representationError = Math.ulp(sample) + Math.ulp(value);
        // If the truncated values differ, sample 1.001 against stored 1.0 subtracts to just under
        // 0.001 in binary. The two ulps, about 4.4e-16 together, lift the sum to at least 0.001,
        // so the change counts as material.
        return difference + representationError >= millesimal;
    }

    // Truncates to a 0..15 strength; values below 1 give no activation.
    private static int strengthFromReal(final double value) {
        // The cast truncates toward zero. For example, 0.9 gives 0, 7.8 gives 7, and 20.0 gives
        // 15. Negative values give 0 here.
        if (value < 1.0D) {
            return 0;
        }
        if (value >= 15.0D) {
            return 15;
        }
        return (int) value;
    }

    /**
     * Sealed, so a switch over the four outcomes can be exhaustive without a default.
     */
    public sealed interface Decision {
        enum Ignore implements Decision {
            INSTANCE
        }

        /** No valid activation sample: the activation is cleared. */
        enum ClearActivation implements Decision {
            INSTANCE
        }

        record ActivationStrength(int strength) implements Decision {
            public ActivationStrength {
                // strengthFromReal and the boolean mapping stay within 0 to 15, so this
                // constructor check never throws for decisions made by this class.
                if (strength < 0 || strength > 15) {
                    throw new IllegalArgumentException("Invalid Synaxis activation strength");
                }
            }
        }

        record InformationUpdate(InformationValue value) implements Decision {
            public InformationUpdate {
                Objects.requireNonNull(value, "Information value");
            }
        }
    }
}
