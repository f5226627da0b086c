package com.daltedex.ticket;

import net.minecraft.nbt.CompoundTag;

/**
 * Live currency balances kept by a stock ticker, stored apart from its regular payment receipts.
 */
public interface TicketShopRegister {
	/**
	 * Also serves as the key name for the register's stored balances.
	 */
	String BALANCES_TAG = "AfnShopBalances";
	CompoundTag afnShopBalances();
	void afnSetShopBalances(CompoundTag tag);
}
