package com.renvatro.android.smartpanicsNG.domain.model.accounts;

import java.util.ArrayList;
import java.util.List;

/**
 * A search answer of accounts: {"total": .., "rows": [...]}.
 */
public class AccountsResponse {

    public List<Account> rows = new ArrayList<>();
}
