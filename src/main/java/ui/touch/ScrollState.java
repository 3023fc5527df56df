package ui.touch;

/**
 * Stato dello scorrimento automatico di EdgeScrollListener: la velocità sale da 0 a 1 in
 * rampDuration dall'inizio; dopo il rilascio (lastTime) scende a 0 in elapsed ms.
 */
public final class ScrollState {
    public long startTime;
    /** istante del rilascio, -1 finché il dito è giù. */
    public long lastTime;
    /** istante dell'ultimo passo di scorrimento. */
    public long offset;
    public int rampDuration;
    public int maxDuration;
    /** durata della discesa dopo il rilascio. */
    public int elapsed;
    /** fattore raggiunto al rilascio. */
    public float velocity;
    public float deltaX;
    public float deltaY;

    /** fattore di velocità 0..1 all'istante now. */
    public float computeVelocity(long now) {
        if (now < startTime) {
            return 0f;
        }
        if (lastTime < 0 || now < lastTime) {
            return Math.min(1f, (now - startTime) / (float) Math.max(1, rampDuration));
        }
        return velocity * (1f - Math.min(1f, (now - lastTime) / (float) Math.max(1, elapsed)));
    }

    /** vero quando, dopo il rilascio, la velocità è tornata a 0. */
    public boolean isFinished(long now) {
        return lastTime >= 0 && now >= lastTime + elapsed;
    }
}
