/*
 * Offers one MIDI synthesizer that is listed only when no audio output line exists and that takes
 * every message without sounding it.
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the handset's MIDI speaker on a machine without a sound output, where Java's
 * software synthesizer cannot open a line and MicroEmulator's MIDI player would fail: a
 * synthesizer without instruments that takes the sequencer's messages as they are played and
 * sounds none. It is offered only when no audio line exists; META-INF/services names this
 * provider, and the system property javax.sound.midi.Synthesizer=HandsetSpeaker makes it the
 * default synthesizer.
 */
public class HandsetSpeaker extends MidiDeviceProvider {
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Handset speaker", "stubs",
            "synthesizer without sound", "1") {
    };
    private static final Port PORT = new Port();

    public MidiDevice.Info[] getDeviceInfo() {
        boolean noSound = !AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));
        return noSound ? new MidiDevice.Info[] {INFO} : new MidiDevice.Info[0];
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return PORT;
    }

    static class Port implements Synthesizer, Receiver {
        private boolean open;
        private final List<Receiver> receivers = new ArrayList<Receiver>();

        public MidiDevice.Info getDeviceInfo() {
            return INFO;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public long getMicrosecondPosition() {
            return -1;
        }

        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public Receiver getReceiver() {
            receivers.add(this);
            return this;
        }

        public List<Receiver> getReceivers() {
            return receivers;
        }

        public Transmitter getTransmitter() throws MidiUnavailableException {
            throw new MidiUnavailableException("a speaker has no MIDI in");
        }

        public List<Transmitter> getTransmitters() {
            return new ArrayList<Transmitter>();
        }

        /**
         * Every message is dropped, whereas Java's software synthesizer plays it on its channels.
         */
        public void send(MidiMessage message, long timeStamp) {
        }

        public int getMaxPolyphony() {
            return 0;
        }

        public long getLatency() {
            return 0;
        }

        /**
         * Has no channels or instruments, so this is empty and each load call answers false, while
         * Java's software synthesizer offers channels and a default soundbank.
         */
        public MidiChannel[] getChannels() {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        public void unloadInstrument(Instrument instrument) {
        }

        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        public Soundbank getDefaultSoundbank() {
            return null;
        }

        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank) {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patches) {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patches) {
        }
    }
}
