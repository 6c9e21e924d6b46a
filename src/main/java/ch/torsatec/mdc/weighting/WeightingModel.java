/*
 * Mutable holder for the weighing screen's state. It keeps the order state and the current order
 * with its quantity range, the scale connection and live weight, and the weights registered so far
 * with the time of the last one. It also keeps the chosen weigher and the URIs of the contract and
 * position rows being written. Apart from addWeightTaken stamping the time it has no logic.
 * Callers read and set fields directly, and nothing here synchronizes access.
 */
package ch.torsatec.mdc.weighting;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the weighing screen: scale, weigher, current order and the report being weighed into.
 */
public class WeightingModel {

    /**
     * Which stage the order lookup is in; a new model starts at IDLE.
     */
    public enum OrderState {
        IDLE, PROCESSING, NO_ORDER_AVAILABLE, INVALID_CONFIGURATION, CURRENT_ORDER_CLOSED
    }

    /**
     * Immutable snapshot of one order: its name, its serverId and its allowed quantity range from
     * minQuantity to maxQuantity.
     */
    public static class OrderData {
        private final String name;
        private final String serverId;
        private final double minQuantity;
        private final double maxQuantity;

        public OrderData(String name, String serverId, double minQuantity, double maxQuantity) {
            this.name = name;
            this.serverId = serverId;
            this.minQuantity = minQuantity;
            this.maxQuantity = maxQuantity;
        }

        public String getName() {
            return name;
        }

        public String getServerId() {
            return serverId;
        }

        public double getMinQuantity() {
            return minQuantity;
        }

        public double getMaxQuantity() {
            return maxQuantity;
        }
    }

    private OrderState orderState = OrderState.IDLE;
    private OrderData currentOrder;
    private ScaleService.ConnectionState scaleConnectionState = ScaleService.ConnectionState.DISCONNECTED;
    /**
     * This field and the fields below are boxed or references, so null means no value yet;
     * unboxing a null getter result throws.
     */
    private Double currentWeight;
    /**
     * Never reassigned, only appended to here; getWeightsTaken hands out this same list, so
     * changes made by callers act on the model directly.
     */
    private final List<Double> weightsTaken = new ArrayList<>();
    /**
     * Epoch milliseconds from System.currentTimeMillis, set only by addWeightTaken; null until the
     * first weight.
     */
    private Long lastWeightTakenAt;
    private Long durationStartsAt;
    private String weigherId;
    private String weigherName;
    private String weigherPn;
    /**
     * Content URIs of the contract row and its position row; both start null.
     */
    private Uri contractUri;
    private Uri positionUri;

    /** Appends the weight and sets lastWeightTakenAt to now. */
    public void addWeightTaken(double weight) {
        weightsTaken.add(weight);
        lastWeightTakenAt = System.currentTimeMillis();
    }

    public List<Double> getWeightsTaken() {
        return weightsTaken;
    }

    public Long getLastWeightTakenAt() {
        return lastWeightTakenAt;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    public void setOrderState(OrderState orderState) {
        this.orderState = orderState;
    }

    public OrderData getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(OrderData currentOrder) {
        this.currentOrder = currentOrder;
    }

    public ScaleService.ConnectionState getScaleConnectionState() {
        return scaleConnectionState;
    }

    public void setScaleConnectionState(ScaleService.ConnectionState scaleConnectionState) {
        this.scaleConnectionState = scaleConnectionState;
    }

    public Double getCurrentWeight() {
        return currentWeight;
    }

    public void setCurrentWeight(Double currentWeight) {
        this.currentWeight = currentWeight;
    }

    public Long getDurationStartsAt() {
        return durationStartsAt;
    }

    public void setDurationStartsAt(Long durationStartsAt) {
        this.durationStartsAt = durationStartsAt;
    }

    public String getWeigherId() {
        return weigherId;
    }

    public void setWeigherId(String weigherId) {
        this.weigherId = weigherId;
    }

    public String getWeigherName() {
        return weigherName;
    }

    public void setWeigherName(String weigherName) {
        this.weigherName = weigherName;
    }

    public String getWeigherPn() {
        return weigherPn;
    }

    public void setWeigherPn(String weigherPn) {
        this.weigherPn = weigherPn;
    }

    public Uri getContractUri() {
        return contractUri;
    }

    public void setContractUri(Uri contractUri) {
        this.contractUri = contractUri;
    }

    public Uri getPositionUri() {
        return positionUri;
    }

    public void setPositionUri(Uri positionUri) {
        this.positionUri = positionUri;
    }
}
